/*
 * Shows a pack's terms and conditions before its download and hands the user's decision back to
 * the caller. onCreate reads the pack id and ServicePack from the intent or from saved state. init
 * then binds the views, gets the pack's content list (from the pack itself or from
 * MtsPackContentService) and leaves the terms to be requested through loadTCContent. Replies come
 * back through mClientMessenger to IncomingHandler, which writes the parsed terms into the
 * activity and hands rendering to mLoadContent. Agree sets a result code and finishes; Decline
 * simply finishes.
 */
package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Set;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackContentService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment.IAlertDialogFragment;

public class TermsAndConditions extends ChameleonActivity {

	private static Logger log = Logger.getLogger(TermsAndConditions.class);
	public static final String EXTRA_PACK_T_C = "extraPackTandC";
	public static final String EXTRA_GENERAL_T_C = "extraGeneralTandC";
	public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";
	private static final String TAG_DIALOG = "dialog";
	private final String PARAM_GENERAL_TC = "mGeneralTc";
	private final String PARAM_PACK_TC = "mPackTc";

	WebView mWeb;
	RelativeLayout mFrame;
	Button mAgree;
	Button mDecline;
	Spanned mPackTc;
	Spanned mGeneralTc;
	TextView sub_title;
	public static final int WHAT_MESSAGE_T_C_ERROR = 0;
	public static final int WHAT_MESSAGE_T_C_COMPLETE = 1;
	boolean tcExpanded = false;
	String mPackId;
	boolean isUpdateProcess;
	Context context = this;
	ServicePack servicePack;
	/**
	 * When true, the next loadTCContent reconnects through MtsDataServerManager's shared helper
	 * instead of asking the data server again; set by handler messages and cleared in onPause.
	 */
	boolean retry = false;

	/**
	 * Carried across recreation in the saved-state bundle, but only while both terms are loaded;
	 * detached in onDestroy.
	 */
	public IncomingHandler incomingHandler = null;
	/**
	 * Bound to this instance when the activity object is built; loadTCContent and loadPackContent
	 * both pass mClientMessenger, so their replies land here.
	 */
	private final IncomingHandler mClientHandler = new IncomingHandler(TermsAndConditions.this);
	public final Messenger mClientMessenger = new Messenger(mClientHandler);

	/**
	 * Serializable so it can be stored in the saved-state bundle; the activity reference is
	 * transient and is not carried with it.
	 */
	public static class IncomingHandler extends Handler implements Serializable {

		/**
		 * Per instance, so constructing, attaching or detaching one IncomingHandler affects only
		 * that handler.
		 */
		transient TermsAndConditions activity = null;
		private static final long serialVersionUID = 1L;

		public IncomingHandler(TermsAndConditions activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}

		public void attach(TermsAndConditions activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// activity is null once detached in onDestroy()
			log.d("IncomingHandler() what:" + msg.what);

			if (activity != null) {
				switch (msg.what) {
					// A failed pack lookup ends the screen: both the done button and cancelling
					// the dialog finish the activity.
					case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID:
						activity.setProgressVisibility(false);
						AlertDialogFragment dialog = new AlertDialogFragment();
						dialog.setTitle(activity.getString(R.string.mts_title_dialog_prepare_download_error));
						dialog.setMessage(activity.getString(R.string.mts_des_dialog_download_error));
						dialog.setCancelable(true);
						dialog.setPositiveButtonText(activity.getString(R.string.done));
						dialog.setPositiveListener(new IAlertDialogFragment() {
							@Override
							public void onClickDone() {
								activity.finish();
							}
						});
						dialog.setCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								activity.finish();
							}
						});
						activity.changeDialog(dialog);
						break;

					// Only the progress indicator changes; the screen stays as it is.
					case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION:
						activity.setProgressVisibility(false);
						break;

					case WHAT_MESSAGE_T_C_COMPLETE:
						// A missing key parses the empty string, giving an empty but non-null
						// Spanned, so mLoadContent renders instead of showing its server-error
						// dialog.
						activity.mGeneralTc = Html.fromHtml(msg.getData().getString(EXTRA_GENERAL_T_C, ""));
						activity.mPackTc = Html.fromHtml(msg.getData().getString(EXTRA_PACK_T_C, ""));
						activity.runOnUiThread(activity.mLoadContent);
						break;

					// The terms panel is collapsed before the shared error dialog is shown, and
					// the same messenger is passed on to it.
					case WHAT_MESSAGE_T_C_ERROR:
						activity.setProgressVisibility(false);
						activity.hideTC();
						activity.showTAndCErrorDialog(activity.servicePack, activity.mClientMessenger);
						break;

					// There is no break here, so this case runs on into case 8 and also sets
					// retry.
					case DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG:
						activity.hideTC();
						activity.mAgree.setEnabled(true);
					// Message 8 on its own only sets retry, so the next loadTCContent reconnects
					// through the shared helper.
					case 8:
						activity.retry = true;
						break;

					case MtsDownloadActivity.WHAT_MESSAGE_PACK_BY_ID_COMPLETE:
						// The fetched pack is read under the key "sp" and replaces servicePack
						// inside loadPermissionComplete.
						ServicePackMts listPack = (ServicePackMts) msg.getData().getSerializable("sp");
						activity.loadPermissionComplete(listPack);
						break;

				}
			}
			else {
				log.d("handleMessage() TermsAndConditions activity == null");
			}
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		log.d("onCreate()");
		super.onCreate(savedInstanceState);
		// On a fresh start a missing packId makes handleNewIntent call finish, so the method
		// returns before any view is built.
		if (savedInstanceState == null) {
			handleNewIntent(getIntent());
			if (isFinishing()) {
				return;
			}
		}
		else {
			restoreIntent(savedInstanceState);
			incomingHandler = (IncomingHandler) savedInstanceState.getSerializable("incomingHandler");
		}
	boolean isIncomingHandlerRestored = false;
		// A handler found in saved state marks the activity as recreated, and that flag lets the
		// terms box start a load in init.
		if (incomingHandler == null) {
			incomingHandler = new IncomingHandler(this);
		}
		else {
			isIncomingHandlerRestored = true;
			log.d("isIncomingHandlerRestored = true");
		}
		init(isIncomingHandlerRestored);
		Util.setActionBarTitleToDefaultTypeface(this);
	}

	@Override
	protected void onResume() {
		log.d("onResume()");
		super.onResume();
		// The permission box is unticked on every resume; when it was ticked, its change listener
		// also disables Agree.
		checkBoxPermission.setChecked(false);
	}

	@Override
	protected void onDestroy() {
		log.d("onDestroy()");
		super.onDestroy();

		// mWeb is set only once init has run, so an activity that finished early in onCreate skips
		// this cleanup, handler detach included.
		if (mWeb != null) {
			mFrame.removeAllViews();
			mWeb.destroy();
			mWeb = null;
			// The handler behind mClientMessenger is silenced as well.
			incomingHandler.detach();
			mClientHandler.detach();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// retry lasts only while the activity is in the foreground; after a pause the next load
		// goes through the data server again.
		retry = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.d("onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putString("packId", mPackId);
		// Terms are stored as HTML strings and only as a pair, together with the handler; a
		// half-loaded state is not saved.
		if (mPackTc != null && mGeneralTc != null) {
			outState.putString(PARAM_PACK_TC, Html.toHtml(mPackTc));
			outState.putString(PARAM_GENERAL_TC, Html.toHtml(mGeneralTc));
			outState.putSerializable("incomingHandler", incomingHandler);
		}
		outState.putSerializable("extra.tc.ServicePack", servicePack);
		outState.putBoolean("isUpdateProcess", isUpdateProcess);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log.d("onRestoreInstanceState()");

		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so init's views exist, and super has already restored the
		// checkboxes, whose state decides below whether the panel stays open.
		if (savedInstanceState.getString(PARAM_GENERAL_TC) != null) {
			mGeneralTc = Html.fromHtml(savedInstanceState.getString(PARAM_GENERAL_TC));
		}
		if (savedInstanceState.getString(PARAM_PACK_TC) != null) {
			mPackTc = Html.fromHtml(savedInstanceState.getString(PARAM_PACK_TC));
		}
		tcExpanded = savedInstanceState.getBoolean("tcExpanded");

		// Restored terms are rendered again without a new request.
		if (null != mGeneralTc && null != mPackTc) {
			log.d("onRestoreInstanceState mLoadContent.run() ");
			mLoadContent.run();
		}

		if (checkBoxTC.isChecked()) {
			showTC();
		}
		else {
			hideTC();
		}
	}

	@SuppressWarnings("unchecked")
	private void handleNewIntent(Intent intent) {
		log.i("T&C handle new intent");
		mPackId = intent.getStringExtra("packId");

		if (null == mPackId) {
			finish();
		}
		else {
			Set<String> cat = intent.getCategories();
			// Only an intent carrying CATEGORY_UPDATE_PROCESS counts as an update; an intent with
			// no categories at all gives false.
			isUpdateProcess = (cat == null) ? false : cat.contains(CATEGORY_UPDATE_PROCESS);
			servicePack = (ServicePack) intent.getExtras().getSerializable("extra.tc.ServicePack");
		}
	}

	private void restoreIntent(Bundle savedInstanceState) {
		log.i("T&C restore saved intent");
		mPackId = savedInstanceState.getString("packId");
		isUpdateProcess = savedInstanceState.getBoolean("isUpdateProcess");
		servicePack = (ServicePackMts) savedInstanceState.getSerializable("extra.tc.ServicePack");
	}

	public void setProgressVisibility(boolean visible) {
		// Does nothing when the current layout has no action-bar progress view.
		if (findViewById(R.id.action_bar_progress_bar) != null) {
			findViewById(R.id.action_bar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void init(boolean isIncomingHandlerRestored) {
		log.i("init()");
		setContentView(R.layout.terms_and_conditions);
		setProgressVisibility(false);

		sub_title = (TextView) findViewById(R.id.sub_title);
		mFrame = (RelativeLayout) findViewById(R.id.terms_and_conditions_body);
		// The terms checkbox must be bound before loadPackContent below, whose quick path ends in
		// checkEnablecheckBoxTC.
		checkBoxPermission = (CheckBox) findViewById(R.id.checkBoxPermission);
		checkBoxPermission.setOnCheckedChangeListener(permissionCheckChang);
		checkBoxTC = (CheckBox) findViewById(R.id.checkBox);
		checkBoxTC.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showTC();
					// When the terms are not cached, they are requested here only if the handler
					// came from saved state; otherwise ticking just opens the panel.
					if (mPackTc == null || mGeneralTc == null) {

						if (isIncomingHandlerRestored) {
							log.d("CarrierId:onCarrierHandlerRestored  loadTCContent");
							loadTCContent();
						}
					}
					else {
						// Terms already present are rendered again.
						mLoadContent.run();
					}
				}
				else {
					// An untick that arrives while finishing leaves the views alone.
					if (isFinishing()) {
						return;
					}
					hideTC();

				}
			}
		});

		DataServerInterface dataServerInterface = DataServerFactory.getInstance(context);
		dataServerInterface.initTandC(this);


		// Only the MTS data server gets the pack's content list at this point.
		if (dataServerInterface.isMTS()) {
			loadPackContent();
		}

		mAgree = (Button) findViewById(R.id.button_agree);
		mAgree.setOnClickListener(mAgreeClicked);
		mWeb = (WebView) findViewById(R.id.wv_terms_and_cond);
		mWeb.setWebViewClient(mWebClient);
		mDecline = (Button) findViewById(R.id.button_decline);
		mDecline.setOnClickListener(mDeclineClicked);
		Util.setTypeface(checkBoxTC, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(checkBoxPermission, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(sub_title, "fonts/Roboto-Light.ttf");
		Util.setTypeface(mAgree, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(mDecline, "fonts/Roboto-Regular.ttf");
		// Sets the terms box's enabled state from the pack as it is known now;
		// loadPermissionComplete repeats this once a content list arrives.
		checkEnablecheckBoxTC();
	}

	private void checkEnablecheckBoxTC() {
		// For an MTS pack the box is enabled exactly when it lists at least one terms entry, for
		// example two entries enable it and a null or empty list disables it; other pack types
		// leave the box as it was.
		if (servicePack instanceof ServicePackMts) {
			ServicePackMts servicePackMts = (ServicePackMts) servicePack;
			if (servicePackMts.getTandCList() != null && servicePackMts.getTandCList().size() > 0) {
				checkBoxTC.setEnabled(true);
			}
			else {
				checkBoxTC.setEnabled(false);
			}
		}
	}

	/**
	 * Renders the general terms, a paragraph break and then the pack terms into the WebView, under
	 * a style block that maps body and bold text to Roboto fonts from the app assets. If either
	 * part is missing it shows a server-error dialog instead: its retry calls loadTCContent, and
	 * its cancel button or dismissal finishes the activity.
	 */
	final Runnable mLoadContent = new Runnable() {
		public void run() {
			if (isFinishing()) {
				return;
			}
			setProgressVisibility(false);
			if (null != mGeneralTc && null != mPackTc) {
				mWeb.loadDataWithBaseURL(
						null,
						"<style type=\"text/css\">@font-face {font-family: Roboto; src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\")} " +
								"@font-face {font-family: Roboto-Bold; src: url(\"file:///android_asset/fonts/Roboto-Bold.ttf\")} " +
								"body {font-family: Roboto;} " +
								"b {font-family: Roboto-Bold} </style>" +
								"<span style=\"color:#414141;\">" +
								Html.toHtml(mGeneralTc) +
								"<p>" +
								Html.toHtml(mPackTc) +
								"</span>",
						"text/html",
						"utf-8",
						null);
				// Agree becomes available only once the terms are actually rendered.
				mAgree.setEnabled(true);
			}
			else {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(getString(R.string.server_error_title));
				dialog.setMessage(getString(R.string.server_error_message));
				dialog.setPositiveButtonText(getString(R.string.retry));

				dialog.setPositiveListener(new IAlertDialogFragment() {
					@Override
					public void onClickDone() {
						loadTCContent();
					}
				});
				dialog.setNegativeListener(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						finish();
					}
				});
				dialog.setCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				changeDialog(dialog);
			}
		}
	};

	/**
	 * Makes the panel visible and slides the WebView in from one full height above its place (-1.0
	 * of its own height) down to 0 over 100 ms.
	 */
	final void showTC() {
		tcExpanded = true;
		mWeb.setVisibility(View.VISIBLE);
		mFrame.setVisibility(View.VISIBLE);

		TranslateAnimation animation =
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		mWeb.setAnimation(animation);
	}

	/**
	 * Collapses the terms panel and its frame at once and records that in tcExpanded.
	 */
	final void hideTC() {
		tcExpanded = false;
		mWeb.setVisibility(View.GONE);
		mFrame.setVisibility(View.GONE);

		TranslateAnimation animation =
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(200);
	}

	final OnClickListener mAgreeClicked = new OnClickListener() {
		public void onClick(View v) {
			// Agree accepts once the pack terms are loaded and shown, or at once for a pack with
			// no terms (checkBoxTC disabled): MtsDownloadActivity reads the pack and the update
			// category back from this screen's intent, and shows the permissions first when the
			// pack's apps list some.
			if (mPackTc != null || !checkBoxTC.isEnabled()) {
				// For example, a pack whose application content lists permissions yields
				// RESULT_SHOW_APP_PERMISSION, and any other pack yields RESULT_OK; servicePack is
				// treated as a ServicePackMts here.
				setResult(hasAppPermission((ServicePackMts) servicePack) ? MtsDownloadActivity.RESULT_SHOW_APP_PERMISSION : RESULT_OK,
						getIntent().putExtra(MtsDownloadActivity.EXTRA_TC_SERVICE_PACK, servicePack));
				finish();
				return;
			}
			// Terms are required but not loaded yet, so they are fetched instead of accepted.
			loadTCContent();
		}

	};
	/**
	 * checkBoxPermission controls Agree; checkBoxTC opens the terms panel, and its enabled state
	 * tells Agree whether terms are required.
	 */
	CheckBox checkBoxPermission,
			checkBoxTC;
	/**
	 * Agree follows the permission box exactly; the box text is black while ticked and uses the
	 * accent colour while not.
	 */
	private final OnCheckedChangeListener permissionCheckChang = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mAgree.setEnabled(isChecked);
			checkBoxPermission.setTextColor(isChecked ? Color.BLACK : getResources().getColor(R.color.main_accent_color));

		}
	};

	/**
	 * Shows progress and disables Agree until a reply arrives. The URL is the first terms entry of
	 * an MTS pack and stays null for other pack types. With retry set and the shared helper
	 * present, the helper reconnects with that URL and the numeric pack id; otherwise the data
	 * server gets the request, with mClientMessenger for its reply.
	 */
	final void loadTCContent() {
		setProgressVisibility(true);
		mAgree.setEnabled(false);
		String downloadURL = null;
		if (servicePack instanceof ServicePackMts) {
			downloadURL = ((ServicePackMts) servicePack).getTandCList().firstElement().getURL();
		}
		DataServerInterface dataServerInterface = DataServerFactory.getInstance(context);
		if (retry && MtsDataServerManager.mtsTermAndConditionHelper != null) {
			MtsDataServerManager.mtsTermAndConditionHelper.connect(downloadURL, Long.valueOf(servicePack.getId()));
		}
		else {
			dataServerInterface.loadTermsAndConditions(mPackId, downloadURL, mClientMessenger, this);
		}
	}

	final OnClickListener mDeclineClicked = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}

	};

	final WebViewClient mWebClient = new WebViewClient() {
		// Any link tapped inside the terms opens in an external viewer through ACTION_VIEW, and
		// returning true keeps the WebView on the terms.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
	};

	/**
	 * Stores the fetched pack, shows the permission container only when hasAppPermission finds app
	 * permissions, and checks the terms box's enabled state again.
	 */
	private void loadPermissionComplete(ServicePackMts listPack) {
		setProgressVisibility(false);
		servicePack = listPack;
		if (hasAppPermission(listPack)) {
			ViewGroup contai_per = (ViewGroup) findViewById(R.id.container_cb_permission);
			contai_per.setVisibility(View.VISIBLE);
		}
		checkEnablecheckBoxTC();
	}

	private void loadPackContent() {

		setProgressVisibility(true);
		DataServerInterface dataServerInterface = DataServerFactory.getInstance(context);
		if (dataServerInterface.isMTS()) {
			// A pack that already has content entries skips the service round trip: three entries
			// go straight to loadPermissionComplete, while zero entries start
			// MtsPackContentService with mClientMessenger for its reply.
			log.d("loadPackContent() getContentList.size:" + ((ServicePackMts) servicePack).getContentList().size());
			if (((ServicePackMts) servicePack).getContentList().size() > 0) {
				loadPermissionComplete((ServicePackMts) servicePack);

				return;
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, MtsPackContentService.class);
		intent.putExtra("extra.client.messenger", mClientMessenger);
		intent.putExtra("extra.pack.id", Long.valueOf(servicePack.getId()));
		log.v("CallStartService", intent);
		startService(intent);
	}

	/**
	 * Returns true as soon as one content entry of type application (in any letter case) has a
	 * non-null permissions list, even an empty one. For example, [image, Application with a null
	 * list, application with an empty list] gives true at the third entry.
	 */
	private boolean hasAppPermission(ServicePackMts listPack) {
		boolean result = false;

		for (MtsPackListGson.PackMts.Content content : listPack.getContentList()) {
			if (content.getType().equalsIgnoreCase("application")) {
				if (content.getPermissionsList() != null) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

}
