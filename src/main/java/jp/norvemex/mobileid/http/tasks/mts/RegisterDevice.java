package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.a.a.ErrorCode;
import jp.norvemex.mobileid.http.tasks.b.RequestQueueManager;
import jp.norvemex.mobileid.http.tasks.c.NetworkUtil;
import jp.norvemex.mobileid.http.tasks.d.JsonStringRequest;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

import org.json.JSONObject;

/**
 * Registers the device with the MTS system. Device properties are read
 * through reflection on the class 'android.os.SystemProperties' unless they
 * are supplied by the configuration.
 */
public class RegisterDevice {

	/**
	 * Config item used as the default colour when the system property is unset.
	 */
	private static final String CONFIG_ITEM_COLOR_DEFAULT_KEY = "defaultXColor";

	/**
	 * errorCode value that callOnCompleted swaps for a constraint error.
	 */
	private static final String REJECT_REGISTRATION_ERROR_CODE = "5018";

	private static Logger log = Logger.getLogger(RegisterDevice.class);

	// Define a single instance of ourselves which we use when making requests
	// to MTS in order to ensure that only 1 request is ever sent. If there
	// is a request pending, we will add the callback to a list to be notified
	// about later.
	private static RegisterDevice sRunningInstance;

	private final String mRegisterUrl = "/oem/v1/device/register";

	/**
	 * Callbacks waiting on the one outstanding registration. All of them get the same result, then
	 * the queue is cleared.
	 */
	private final BlockingQueue<RequestCallbacks> mPendingTasks = new LinkedBlockingQueue<RequestCallbacks>();

	Context context;

	private RegisterDevice(Context context) {
		this.context = context;
	}
	
	private class RegisterResponse {
		
		private class Device {
			String deviceContextId;
		}
		
		Device device;
	}

	/**
	 * This method will register the current device with the MTS system.
	 */
	static void registerDevice(Context context, RequestCallbacks callbacks) {

		// The first caller creates the instance, queues its callback and sends the request.
		// Callers arriving while it is set only queue. The queue is unbounded, so put does not
		// block in practice.
		try {
			synchronized (RegisterDevice.class) {
				if (sRunningInstance == null) {
					sRunningInstance = new RegisterDevice(context);
					sRunningInstance.mPendingTasks.put(callbacks);
					sRunningInstance.call();
				} else {
					sRunningInstance.mPendingTasks.put(callbacks);
				}
			}

		} catch (InterruptedException e) {
			log.w("", e);
		} catch (Exception e) {
			log.w("", e);
		}
	}

	public void call() {

		Map<String, String> headerRegister = null;

		try {
			// If gathering the headers throws, the request is not sent and the queued callbacks
			// get the error.
			headerRegister = getHeaderRegister();
		} catch (Throwable ignore) {
			callOnCompleted(null, RequestQueueManager.STATUS_OK, NetworkUtil.toErrorInfo(new VolleyError(ignore)));
			return;
		}

		// Registration goes to the non-charging host, not the charging host that PackVersion uses.
		String registerUrl = ConfigItemsHubble
				.getValue("nonChargeHostName")
				+ NetworkUtil.getPathSegment(context) + mRegisterUrl;

		final String url = registerUrl;
		ResponseListener listener = new ResponseListener();
		// method 1 = POST
		JsonStringRequest registerRequest = new JsonStringRequest(1, url, listener, listener);

		registerRequest.setHeaders(headerRegister);
		log.i("call(): making request to non-charging URL.");
		RequestQueueManager.getInstance(context).add(registerRequest);
	}

	/**
	 * This method retrieves all the register parameters which are needed.
	 * 
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private Map<String, String> getHeaderRegister()
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {

		Map<String, String> params = NetworkUtil.getBaseHeaders(context);

		// Registration is the call that obtains the context ID, so any x-context-id from the
		// common headers is dropped.
		if (params.containsKey("x-context-id")) {
			params.remove("x-context-id");
		}

		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Each value comes from config when set. Otherwise it is read from
		// android.os.SystemProperties.get(key, default) by reflection, or from Build.
		try {
			Class<?> systemPropertiesClass = Class
					.forName("android.os.SystemProperties");

			Method method = systemPropertiesClass.getMethod("get",
					new Class<?>[] { String.class, String.class });

			String deviceCarrier = ConfigItemsHubble.getValue("deviceCarrier");
			String deviceColor = ConfigItemsHubble.getValue("deviceColor");
			String deviceManufacturer = ConfigItemsHubble
					.getValue("deviceManufacturer");
			String deviceModel = ConfigItemsHubble.getValue("deviceModel");
			String mdn = ConfigItemsHubble.getValue("MDN");
			String meid = ConfigItemsHubble.getValue("MEID");
			String osVersion = ConfigItemsHubble.getValue("deviceOsVersion");
			String applicationVersionCode = ConfigItemsHubble
					.getValue("deviceIdVersionCode");
			String deviceVersion = ConfigItemsHubble.getValue("deviceVersion");

			if (deviceCarrier == null) {
				deviceCarrier = (String) method.invoke(null, new Object[] {
						"ro.home.operator.carrierid", "" });
			}
			params.put("x-carrier", deviceCarrier);

			if (deviceColor == null) {
				// An unset property yields the "defaultXColor" config value.
				deviceColor = (String) method
						.invoke(null, new Object[] {
								"ro.device.color.prof",
								ConfigItemsHubble
										.getValue(CONFIG_ITEM_COLOR_DEFAULT_KEY) });
			}
			params.put("x-color", deviceColor);

			if (deviceManufacturer == null) {
				deviceManufacturer = Build.MANUFACTURER;
			}
			params.put("x-make", deviceManufacturer);

			if (deviceModel == null) {
				deviceModel = Build.DEVICE;
			}
			params.put("x-model", deviceModel);

			if (osVersion == null) {
				osVersion = String.valueOf(Build.VERSION.SDK_INT);
			}
			params.put("x-os-version", osVersion);

			if (deviceVersion == null) {
				deviceVersion = Build.DISPLAY;
			}

			// "maxFirmwareVersionLength" must be present and numeric, or parseInt throws and the
			// whole header map is lost. Example: limit 10, "ABC.123.456.789" (15 chars) becomes
			// "ABC.123.45".
			int mxFirmVer = Integer.parseInt(ConfigItemsHubble
					.getValue("maxFirmwareVersionLength"));

			if (deviceVersion.length() > mxFirmVer) {
				log.w("firmware_version length > " + mxFirmVer
						+ "; truncating - before value = " + deviceVersion
						+ " (length = " + deviceVersion.length() + ")");
				deviceVersion = deviceVersion.substring(0, mxFirmVer);
			}
			params.put("x-firmware-version", deviceVersion);

			if (applicationVersionCode == null) {
				// If the package lookup fails, x-client-version is put as null.
				try {
					applicationVersionCode = String.valueOf((context
							.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).versionCode));
				} catch (PackageManager.NameNotFoundException e) {
					log.i("call()", e);
				}
			}

			params.put("x-client-version", applicationVersionCode);

			if (log.isDebugLoggable()) {
				log.d("call(): carrier [" + deviceCarrier + "] color ["
						+ deviceColor + "] make [" + deviceManufacturer
						+ "] model [" + deviceModel + "]");
			}

			// Config MEID and MDN override the telephony values only when non-empty.
			if (meid != null && meid.length() > 0) {
				params.put("x-device-id", meid);
			} else {
				params.put("x-device-id", telMgr.getDeviceId());
			}

			params.put("x-function-id", "IID");
			params.put("x-os", "ANDROID");
			params.put("x-options-mask", "0");

			if (mdn != null && mdn.length() > 0) {
				params.put("x-account-id", mdn);
			} else {
				params.put("x-account-id", telMgr.getLine1Number());
			}

		} catch (Throwable t) {
			log.i("getHeaderRegister()", t);
			// Logged and rethrown unchanged, so call() sees the original exception.
			throw t;
		}

		return params;
	}

	/**
	 * Notifies every queued callback of one result. On error, errorCode "5018" is replaced by a
	 * constraint error, and an unparsable body keeps the original error. On success the context ID
	 * is stored. If parsing fails, callbacks get a null ID with an error.
	 */
	private void callOnCompleted(final String responseBody,
			final int statusCode, ErrorInfo error) {
		String contextId = null;

		if (error != null) {

			try {
				JSONObject json = new JSONObject(error.getBody());

				String errCode = json.getString("errorCode");

				if (errCode.equals(REJECT_REGISTRATION_ERROR_CODE)) {
					ErrorCode constraintError = new ErrorCode(ErrorCode.ERROR_REQUEST, ErrorCode.REASON_REJECT_REGISTRATION);
					error = new ErrorInfo(constraintError);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {

				Gson parser = new Gson();
				
				RegisterResponse response = parser.fromJson(responseBody,
						RegisterResponse.class);

				contextId = response.device.deviceContextId;
				log.d("ContextId: " + contextId);
				jp.norvemex.mobileid.http.tasks.c.ContextIdStore.set(context,
						response.device.deviceContextId);

			} catch (Exception je) {
				je.printStackTrace();
				error = NetworkUtil.toErrorInfo(new VolleyError(je));
			}
		}

		// Cleared so the next registerDevice starts a new registration rather than queueing on a
		// finished one.
		synchronized (RegisterDevice.class) {
			sRunningInstance = null;
		}

		// Callback all the listeners, then empty the list.
		for (RequestCallbacks callbacks : mPendingTasks) {
			callbacks.onComplete(contextId, statusCode, error);
		}

		mPendingTasks.clear();

	}

	private class ResponseListener implements com.android.volley.Response.ErrorListener,
			com.android.volley.Response.Listener<String> {

		@Override
		public void onErrorResponse(VolleyError error) {

			log.w("error " + error.toString(), error);
			ErrorInfo errorResponse = NetworkUtil.toErrorInfo(error);
			NetworkResponse networkResponse = error.networkResponse;
			if (networkResponse != null) {
				log.d("onErrorResponse() error statusCode:"
						+ networkResponse.statusCode);

				callOnCompleted(null, networkResponse.statusCode, errorResponse);
			} else {
				// With no network response, the status passed on is RequestQueueManager.STATUS_OK, the same value the
				// success path uses.
				callOnCompleted(null, RequestQueueManager.STATUS_OK, errorResponse);
			}

		}

		@Override
		public void onResponse(String root) {
			log.d("onResponse() response:" + root);
			callOnCompleted(root, RequestQueueManager.STATUS_OK, null);
		}
	}

	/**
	 * Checks whether a stored MTS context ID exists. If it does, the callback
	 * is invoked with it. Otherwise, the registration process is started.
	 */
	public static void assertContextId(Context context,
			RequestCallbacks callbacks) {

		// A stored ID completes synchronously on the caller's thread with status RequestQueueManager.STATUS_OK and no
		// error.
		String contextId = jp.norvemex.mobileid.http.tasks.c.ContextIdStore.get(context);

		if (contextId != null) {
			callbacks.onComplete(contextId, RequestQueueManager.STATUS_OK, null);
		} else {
			RegisterDevice.registerDevice(context, callbacks);
		}
	}
}
