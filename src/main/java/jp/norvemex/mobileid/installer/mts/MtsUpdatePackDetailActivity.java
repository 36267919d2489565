/*
 * Activity with no content view that turns a pack id into pack details. Each onResume reads the
 * pack id and update flag from the intent, looks the pack up in the content provider, and starts
 * MtsPayloadService with an action picked from the pack's default flag and type, plus this
 * activity's Messenger. The service replies to IncomingHandler. An error reply shows a
 * connection-failure dialog that closes the activity. A completion reply carries a ServicePackMts,
 * which startProcess forwards to MtsPackDetails. startMyActivity is the static entry point that
 * sets the extras onResume expects.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsUpdatePackDetailActivity extends Activity {
	private static Logger log = Logger.getLogger(MtsUpdatePackDetailActivity.class);

	/**
	 * Passed to the service inside the start intent so the service can reply. The no-argument
	 * Handler binds to the looper of the thread that builds the activity, so replies are handled
	 * there.
	 */
	final Messenger mClientMessenger = new Messenger(new IncomingHandler());

	public static final String EXTRA_UPDATE_PACK_ID = "UpdatePackId";
	private String packID;
	private Boolean isUpdateProcess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.addToStack(this);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Util.setActionBarTitleToDefaultTypeface(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		log.d("onResume()");
		super.onResume();

		// Expects the extras that startMyActivity sets. Because this runs on every resume, each
		// return to the foreground repeats the query and the service start.
		packID = (String) getIntent().getExtras().getSerializable(EXTRA_UPDATE_PACK_ID);
		isUpdateProcess = getIntent().getBooleanExtra(
		        "com.evdaro.w.installer.IS_UPDATE_PROCESS", false);
		initView();
		log.d("onResume() packID:" + packID);
		fetchPayload(packID);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
	}

	private final View.OnClickListener agreeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
		}
	};

	/**
	 * If no row matches, the defaults (isDefault 0, SWITCHABLE) give "eaction.nondefault.pack".
	 * With isDefault 1 the action is "eaction.default.pack" whatever the type. The id must be a
	 * decimal number string, because Long.valueOf below throws NumberFormatException otherwise.
	 */
	private void fetchPayload(String packId) {
		final ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(ContentProvider.URI_PACKS, new String[] {
		        "isDefault", "packType" }, "id=?", new String[] { packId }, "");

		int isDefault = 0;
		ServicePack.PackType packType = ServicePack.PackType.SWITCHABLE;

		// Only the first matching row is read.
		if (cursor.moveToFirst()) {
			isDefault = cursor.getInt(cursor.getColumnIndex("isDefault"));
			packType = ServicePack.PackType.parse(
			        cursor.getString(cursor.getColumnIndex("packType")));
		}
		cursor.close();
		// The service action depends on whether the pack is the default, a core or another pack
		String action;
		if (isDefault == 1)
			action = "eaction.default.pack";
		else {
			if (ServicePack.PackType.CORE.get().equals(packType.get()))
				action = "eaction.core.pack";
			else
				action = "eaction.nondefault.pack";
		}

		Intent actionName = new Intent();
		actionName.setClass(this, MtsPayloadService.class);
		actionName.setAction(action);
		actionName.putExtra("extra.client.messenger", mClientMessenger);
		actionName.putExtra("extra.pack.id", Long.valueOf(packId));
		log.v("CallStartService", actionName);
		startService(actionName);
	}

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			log.d("IncomingHandler() what:" + msg.what);
			// Any reply from the service hides the indeterminate progress indicator requested in
			// onCreate.
			setProgressBarIndeterminateVisibility(false);
			switch (msg.what) {
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE:
			case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD: {
				String appendText = Util.getApplication().getResources()
				        .getString(R.string.network_problem);
				// The dialog text is the network_problem string followed by eh_pack_code, filled
				// with the CANNOT_CONNECT_TO_SERVER code joined to an extra code derived from
				// msg.what.
				appendText += String.format(Util.getApplication().getResources()
				        .getString(R.string.eh_pack_code), String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER)
				        + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(
				                msg.what, null, 0));

				// Both the Done button and cancelling the dialog close the activity.
				DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};

				new AlertDialog.Builder(MtsUpdatePackDetailActivity.this)
				        .setTitle(R.string.connection_fail)
				        .setMessage(appendText)
				        .setPositiveButton(getString(R.string.done), defaultListener)
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {

					        @Override
					        public void onCancel(DialogInterface dialog) {
						        finish();
					        }
				        })
				        .show();
				break;
			}

			case MtsDownloadActivity.WHAT_MESSAGE_PAYLOAD_COMPLETE: {
				Bundle bundle = msg.getData();
				ServicePackMts servicePackMts = (ServicePackMts) bundle
				        .getSerializable("sp");

				// When no pack arrived, a toast is shown and finish is requested. startProcess
				// then does nothing, because it ignores null.
				if (servicePackMts == null) {
					Toast.makeText(MtsUpdatePackDetailActivity.this,
					        "No pack found with this packid.",
					        Toast.LENGTH_LONG).show();
					finish();
				}
				startProcess(servicePackMts);
			}
				break;
			}
		}
	}

	/**
	 * Core packs return here without opening details and without finishing. Other packs open
	 * MtsPackDetails and then close this activity.
	 */
	private void startProcess(ServicePackMts sp) {
		if (sp != null) {
			if (ServicePack.PackType.CORE.get().equals(sp.getPackType().get()))
				return;
			Intent intent = new Intent(this, MtsPackDetails.class);
			intent.putExtra("sp", sp);
			// Unboxes the flag that onResume stored. When it is set, the details screen receives
			// "action.update.pack".
			if (isUpdateProcess)
				intent.setAction("action.update.pack");

			long now = System.currentTimeMillis();
			// Stamps the intent with the current wall-clock time in milliseconds.
			intent.putExtra("time_update_requested", now);
			log.v("CallStartActivity", intent);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * A null packId does nothing. The application context needs FLAG_ACTIVITY_NEW_TASK to start an
	 * activity, and NO_HISTORY keeps the activity off the back stack once the user leaves it.
	 */
	public static void startMyActivity(String packId, boolean isUpdateProcess) {
		if (log.isDebugLoggable())
			log.d("startMyActivity(): packId = " + packId + ", updateProcess = " + isUpdateProcess);

		if (packId != null) {
			Intent intent = new Intent(Util.getApplication(),
			        MtsUpdatePackDetailActivity.class);
			intent.putExtra(EXTRA_UPDATE_PACK_ID, packId);
			// This key must match the one read in onResume, or the flag falls back to false.
			intent.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", isUpdateProcess);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			        | Intent.FLAG_ACTIVITY_NO_HISTORY);
			log.v("CallStartActivity", intent);
			Util.getApplication().startActivity(intent);
		}
	}

}
