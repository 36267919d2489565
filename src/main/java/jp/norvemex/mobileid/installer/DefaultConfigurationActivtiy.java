/*
 * Shows the first-run default pack screen and decides where launching the app goes next. onCreate
 * sends work-profile users to a dialog and, when the data server reports MTS off, goes straight to
 * the home screen; otherwise it builds the view and runs startPackProcess. That method either
 * shows a staged default pack by its status, or starts the core pack service, broadcasts changed
 * device parameters, or routes onward to terms of service, a scheme service, the enterprise screen
 * or home. The in-progress and retry views register DownloadCallbacksListener objects with the
 * shared MtsDownloadCallbackManager, and onDestroy removes them.
 */
package jp.norvemex.mobileid.installer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.mts.MtsDefaultService;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager;
import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;

/***
 * Activity used to show Default Pack installation screens to the user.
 */
public class DefaultConfigurationActivtiy extends ChameleonActivity {
    static Logger log = Logger.getLogger(DefaultConfigurationActivtiy.class);
    /**
     * Launch scheme taken from the "scheme" extra in onCreate; the empty default is replaced by
     * that extra, which can be null, so startPackProcess tests both null and empty before starting
     * MtsSchemeGetPackDetailsService.
     */
    String scheme =  "";
    /**
     * Value of the "UpdatePackId" extra, forwarded unchanged to TermsOfServices,
     * MtsSchemeGetPackDetailsService or MtsDefaultService depending on the route taken.
     */
    String packid;
    /**
     * Set from the "splashEnabled" config item only on the MTS path of onCreate; being static, it
     * keeps the last value read for every instance in the process.
     */
    public static boolean isShowSplashScreen = false;
    /**
     * Listeners registered with the shared MtsDownloadCallbackManager by setViewInProgress and
     * retryDownloadDefaultPack; they stay null if neither ran, and onDestroy removes both.
     */
    DownloadCallbacksListener downloadCallbacksListenerDefault;
    DownloadCallbacksListener downloadCallbacksListenerCore;
    /**
     * Default pack found in staging by DownloadCPHelper; null means none is staged, which sends
     * startPackProcess down its checking branch. The retry button passes this object to the data
     * server.
     */
    ServicePack defaultPack;
    TextView mTitle;
    TextView mBodyState;
    TextView mBody1;
    TextView mBody2;
    View mBody2Parent;
    TextView mBody3;
    Button btCancel;
    Button btRetry;
    

    /**
     * Registered for the "missingFilesRestored" broadcast; on receipt it switches the screen to
     * the ready-to-install state, and for headless clients that state closes the activity.
     */
    private final BroadcastReceiver finishActivity = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		log.d("received missingFilesRestored broadcast, finishing me..");
    	   	  setViewReadyToInstall();

    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate()");
        DataServerInterface dsi = DataServerFactory.getInstance(this);
        // Clears the missing-core-files flag so that only the file check in startPackProcess
        // during this launch can set it again.
        Preferences.setCorePackFilesMissing(false);
        // Registered before any branch so the unconditional unregister in onDestroy always has a
        // matching registration, even on the paths that finish at once.
        registerReceiver(finishActivity, new IntentFilter("missingFilesRestored"));

        // Work profile users are sent to a dialog in a new task and this activity closes without
        // building its view.
        if (Util.isWorkProfileUser(this)) {
			Intent in = new Intent();
			in.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY);
			in.setClass(DefaultConfigurationActivtiy.this, MtsDialogActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        log.v("CallStartActivity", in);
			startActivity(in);
	        finish();
        }
        else// Not byod mode
        {
            if (!dsi.isMTS()) {
            	/* Showing default screen if MTS turned off 
            	 * NOTE: We ignore onboarding if mTS switch is OFF
	             */
                Intent in = new Intent();
                in.setClass(this, MobileIdHomeActivity.class);
	            log.v("CallStartActivity", in);
                startActivity(in);
                finish();
            } else {
                // Read before startPackProcess, which consults it to choose the splash route.
                isShowSplashScreen  = ConfigItems.isTrue("splashEnabled");
            	initView();
            	Util.setActionBarTitleToDefaultTypeface(this);
                // Must be fetched before startPackProcess, which branches on whether it is null.
                defaultPack = DownloadCPHelper.getDownloadingDefaultPack(getApplicationContext());
                packid = getIntent().getStringExtra("UpdatePackId");
 			   	scheme = getIntent().getStringExtra("scheme");
                startPackProcess();
            }
        }
        

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	log.d("onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the action bar spinner whenever the screen leaves the foreground;
        // setProgressVisibility tolerates the bar being absent.
        setProgressVisibility(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishActivity);
        // Pairs with the registrations made in setViewInProgress and retryDownloadDefaultPack.
        MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerDefault);
        MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerCore);
    }

    /**
     * Inflates the layout, installs the custom action bar holding the title and spinner, caches
     * the text views and buttons, and applies fonts. Must run before startPackProcess because
     * every setView method writes to these fields.
     */
    private void initView() {
        setContentView(R.layout.default_pack_activity);
        ActionBar ab = getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.action_bar_progress);
        mTitle = (TextView) findViewById(R.id.body_title);
        mBodyState = (TextView) findViewById(R.id.body_state);
        mBody1 = (TextView) findViewById(R.id.body_one);
        mBody2Parent = findViewById(R.id.indented_parent);
        mBody2 = (TextView) findViewById(R.id.body_two);
        mBody3 = (TextView) findViewById(R.id.body_three);
        btCancel = (Button) findViewById(R.id.btCancel);
        btRetry = (Button) findViewById(R.id.btRetry);

        Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(btCancel, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(btRetry, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(mBody1, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody2, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody3, "fonts/Roboto-Light.ttf");
        
        // Headless clients title both the action bar and the body with the configuration string
        // formatted with the carrier name; others show the app name and a welcome line formatted
        // with it.
        if(Util.isHeadlessClient()){
	        TextView mCustomTitle = (TextView)findViewById(R.id.action_bar_progress_title);
	        mCustomTitle.setText(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
	        mTitle.setText(String.format(getText(R.string.default_configuration).toString(), Util.getCarrier()));
        }else {
	        TextView mCustomTitle = (TextView)findViewById(R.id.action_bar_progress_title);
	        mCustomTitle.setText(R.string.app_name);
	        mTitle.setText(String.format(getText(R.string.default_welcome).toString(), getText(R.string.app_name)));
        }
        
        // Cancel starts out as a plain close; setViewReadyToInstall and setViewInProgress rebind
        // it later.
        btCancel.setOnClickListener(mOnClickCancel);
    }

    /**
     * The spinner lives in the custom action bar set by initView, so the lookup can find nothing
     * when onPause runs on the work-profile or non-MTS paths where initView never ran; the null
     * check skips the change then.
     */
    final void setProgressVisibility(boolean show) {
        if (findViewById(R.id.action_bar_progress_bar) != null) {
            findViewById(R.id.action_bar_progress_bar).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Initial cancel action: closes the screen without touching any download.
     */
    View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Bound to the retry button by the failed-download screen.
     */
    View.OnClickListener mOnClickRetry = new View.OnClickListener() {
		private AlertDialogFragment.IAlertDialogFragment iAlertDialogFragment;
		
        @Override
        public void onClick(View v) {
            // Retries only when a data network exists and an internet connection is present; if
            // either test fails, a dialog offers a shortcut to system settings instead of
            // retrying.
            if (Util.isAnyDataNetworkAvailable(DefaultConfigurationActivtiy.this)&& Util.internetConnectionPresent(DefaultConfigurationActivtiy.this)) {
                setProgressVisibility(true);
                // Passes the staged pack held in the field, which is non-null here because the
                // failed view is reached only from setupView with a staged pack.
                retryDownloadDefaultPack(defaultPack);
            }
            else {
				AlertDialogFragment aFrag = new AlertDialogFragment();
				aFrag.setTitle(getString(R.string.mts_title_dialog_download_error));
				aFrag.setMessage(getString(R.string.network_problem));
				aFrag.setCancelable(true);
				aFrag.setPositiveButtonText(getString(R.string.action_settings));
				iAlertDialogFragment = new AlertDialogFragment.IAlertDialogFragment() {
					@Override
					public void onClickDone() {
 					   	// The positive button opens the device's main settings screen so the user
 					   	// can enable a network; this activity stays open behind it.
 					   	Intent settingsIntent = new Intent(new Intent(android.provider.Settings.ACTION_SETTINGS));
       		        	log.v("CallStartActivity", settingsIntent);
 					   	startActivity(settingsIntent);
					}
				};
				aFrag.setPositiveListener(iAlertDialogFragment);
				changeDialog(aFrag);
            }

        }
    };

    /**
     * Confirms declining the default pack: the question is built by joining resource strings
     * around the carrier name; Yes closes the activity, No only dismisses the dialog.
     */
    View.OnClickListener mOnClickNoThanks = new View.OnClickListener() {
        public void onClick(View v) {
            String str = getText(R.string.cancel_install)
                    + " "
                    + Util.getCarrier()
                    + " "
                    + getText(R.string.apostrophe) + getText(R.string.s) + " "
                    + getText(R.string.footprint_default_title_lower)
                    + "?";

            AlertDialog alert = new AlertDialog.Builder(DefaultConfigurationActivtiy.this)
                    .setMessage(str)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .create();
            alert.show();
        }
    };

    /**
     * Install action on the ready screen: hands the default pack id, the scheme and the update
     * pack id to MtsDefaultService and closes the screen, so installation continues without this
     * activity.
     */
    View.OnClickListener mOnClickInstall = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DefaultConfigurationActivtiy.this, MtsDefaultService.class);
            intent.putExtra("packId", String.valueOf(DataParameter.DEFAULT_PACK_ID));
            intent.putExtra("scheme", scheme); //Pass scheme to trigger after install.
    	    intent.putExtra("UpdatePackId", packid);
            log.v("CallStartService", intent);
            startService(intent);
            finish();
        }
    };

    /**
     * Continue action on the in-progress screen; closing leads to onDestroy, which removes both
     * listeners.
     */
    View.OnClickListener mOnClickOk = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Shows the state of a default pack already being processed, or checks whether the core pack,
     * the default pack or the device registration need an update and otherwise moves on to the
     * next screen.
     */
    private void startPackProcess() { 
        	// The spinner stays on for the in-progress outcomes; setupView turns it off for failed
        	// and ready states.
        	setProgressVisibility(true);
        	//Pack already exists in staging, can simply show view
            if(defaultPack!= null){
            	log.d("startPackProcess() status = "+defaultPack.getStatus());
            	setupView(defaultPack);
            }else{
            	// Any core pack content path whose file no longer exists raises the missing-files
            	// flag; the loop keeps going, so each lost file is logged.
            	if(DownloadCPHelper.getCorePackId() != null){
            		for (String path : DownloadCPHelper.getPackContentPaths(DownloadCPHelper.getCorePackId())) {//core pack files
            			File corepackFile = new File(path);
            			if (!corepackFile.exists()) {
	        				log.d("startPackProcess() lost file:"+corepackFile.getAbsolutePath());
	        				Preferences.setCorePackFilesMissing(true);
            			}
            		}
            	}
            	log.d("startPackProcess() NO default pack to install found. Checking if need to downlaod..");
            	// Missing core files take priority over the default pack check; both branches
            	// start MtsCorePackService with the same action and show the in-progress screen,
            	// whose listeners later close the activity.
            	if (Preferences.isCorePackFilesMissing()){
            			log.d("startPackProcess() isCorePackFilesMissing()");
			            Intent i = new Intent();
			            i.setClass(DefaultConfigurationActivtiy.this, MtsCorePackService.class);
            			i.setAction("action.install.when.launching");
			            log.v("CallStartService", i);
			            startService(i);
            			setupView(null);
				/* This check will be optional */
            	} else if(Util.shouldMakeDefaultPackCheck()){
            		log.d("startPackProcess() Making Default Pack check via starting MtsCorePackService...");
		            Intent i = new Intent();
		            i.setClass(DefaultConfigurationActivtiy.this, MtsCorePackService.class);
            		i.setAction("action.install.when.launching");
		            log.v("CallStartService", i);
		            startService(i);
            		setupView(null);
            	}else {
                	// Reached only when no core files are missing and no default pack check is
                	// due. Calling shouldRegisterUpdate also stores fresh device values when it
                	// finds no change.
                	boolean shouldRegisterUpdate = shouldRegisterUpdate();
                	log.d("startPackProcess() shouldRegisterUpdate: "+shouldRegisterUpdate);
                	if(shouldRegisterUpdate){ // the Device IDs got updated, so we have to send updated intent.
	                		final Intent intent = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");
	                		log.v("CallSendBroadcast", intent);
	                		sendBroadcast(intent);
        					setupView(null);
                	} else { // we've checked for default pack and core pack. All's fine here. Onwards to Mobile ID
						// Routing order: splash, then first launch, then updated ToS, then a
						// pending scheme, then the locked UI or home; only the first matching
						// branch runs. For example, on a first launch with splash disabled and a
						// scheme set, TermsOfServices opens and the scheme is not forwarded.
						if (isShowSplashScreen){
							Intent in = new Intent();
							in.setClass(this, TermsOfServices.class);
							in.putExtra("showSplash", true);
							in.putExtra("scheme", scheme);
							in.putExtra("UpdatePackId", packid);
	        		        log.v("CallStartActivity", in);
							startActivity(in);
						}else if (Preferences.isFirstLaunch()) {
            				Intent in = new Intent();
                			in.setClass(this, TermsOfServices.class);
        		        	log.v("CallStartActivity", in);
                			startActivity(in);
            			}else if (Preferences.isTosUpdated()) {
        					// If ToS updated, launch the UI
                			Intent in = new Intent();
							in.setClass(this, TermsOfServices.class);
							in.putExtra("tos update available", true);
        		        	log.v("CallStartActivity", in);
							startActivity(in);
            			} else if(scheme != null && !scheme.equals("")){
							Intent startServiceIntent = new Intent(this, MtsSchemeGetPackDetailsService.class);
							startServiceIntent.putExtra("UpdatePackId", packid);
							startServiceIntent.putExtra("scheme", scheme);
							log.v("CallStartService", startServiceIntent);
							startService(startServiceIntent);
						}else{
            				// The early return skips the shared finish below, since this branch
            				// has already finished.
            				if(Preferences.isUILocked()){// Open MobileID if UI is locked. 
            					EnterpriseActivity.startEnterpriseActivity(this);
            					finish();
            					return;
            				}
							Intent mobileIdLaunchIntent = new Intent();
							mobileIdLaunchIntent.setClass(this, MobileIdHomeActivity.class);
					        log.v("CallStartActivity", mobileIdLaunchIntent);
							startActivity(mobileIdLaunchIntent);
						}
						// Every routing branch except the locked-UI one reaches this finish, so
						// the activity does not remain under the screen it started.
						finish();
                	}
            	}
            }
    }

    /**
     * Shows the screen that matches the status of the given default pack.
     */
    private void setupView(ServicePack defaultPack) {
        // Status mapping: null, INITIATED, STARTED or DOWNLOADING show progress; any status
        // starting with FAIL, such as FAILED_NETWORK, shows the failure view; READY_TO_INSTALL
        // shows the install offer; any other status also falls to the failure view but leaves the
        // spinner as it was. The parameter shadows the field, which holds the same object when
        // called from startPackProcess.
        if (defaultPack == null) {
            setViewInProgress();
        } else if (defaultPack.getStatus().startsWith("FAIL")) {
        	setProgressVisibility(false);
            setViewFailedDownload();
        } else if ("READY_TO_INSTALL".equals(defaultPack
                .getStatus())) {
        	setProgressVisibility(false);
            setViewReadyToInstall();
        } else if ("INITIATED".equals(defaultPack.getStatus())
                || "STARTED".equals(defaultPack.getStatus())
                || "DOWNLOADING".equals(defaultPack.getStatus())) {
            setViewInProgress();
        } else {
            setViewFailedDownload();
        }
    }

    /**
     * Japanese locales hide the title and all three body blocks, leaving the state line and the
     * buttons. Each setView method calls this last so it overrides the visibility it has just set.
     */
    private void hideContentForJa(){
    	Locale mLocale = Locale.getDefault();
        if(mLocale.getLanguage().equals("ja")){
        	mTitle.setVisibility(TextView.GONE);
        	mBody1.setVisibility(TextView.GONE);
	        mBody2Parent.setVisibility(TextView.GONE);
	    	mBody2.setVisibility(TextView.GONE);
	    	mBody3.setVisibility(TextView.GONE);
        }
    }
    
    /**
     * Shows the retry state; the retry button, shared with the install action, is rebound to
     * mOnClickRetry.
     */
    private void setViewFailedDownload() {
    	log.d("setViewFailedDownload()");
    	btRetry.setText(R.string.retry);
        btRetry.setVisibility(View.VISIBLE);
        btRetry.setOnClickListener(mOnClickRetry);

        // Only the exact status FAILED_NETWORK gets the network message; every other failure, and
        // any unknown status routed here by setupView, gets the generic one. Reads the field
        // rather than a parameter.
        if("FAILED_NETWORK".equals(defaultPack.getStatus())){
        	mBodyState.setText(String.format(getText(R.string.default_body_firstrun_failednetwork).toString(), Util.getCarrier()));
        }else{
        	mBodyState.setText(String.format(getText(R.string.default_body_firstrun_failedother).toString(), Util.getCarrier()));
        }
        
        // Headless clients drop the explanatory blocks; mBody3 is hidden in both cases.
        if(Util.isHeadlessClient()){
        	mBody1.setVisibility(View.GONE);
            mBody2Parent.setVisibility(View.GONE);
            
        }else{
	        mBody1.setText(String.format(getText(R.string.default_body_block1).toString(),getText(R.string.app_name)));
	        mBody1.setVisibility(View.VISIBLE);
	        mBody2.setText(createCustomBodyText());
	        mBody2.setVisibility(View.VISIBLE);
        }
        mBody3.setVisibility(TextView.GONE);
        hideContentForJa();
    }

    private void setViewReadyToInstall() {
    	// Headless clients have no screen to offer installation on, so reaching the ready state,
    	// including through the missingFilesRestored broadcast, just closes the activity.
    	if(Util.isHeadlessClient()){
    		// There is no UI.
    		finish();
    	}else{
    	
	    	log.d("setViewReadyToInstall(): ");
	    	
	    	mBodyState.setText(String.format(getText(R.string.default_body_ready_block1).toString(), Util.getCarrier()));
	    	
	        mBody1.setText(String.format(getText(R.string.default_body_block1).toString(),getText(R.string.app_name)));
	
	        mBody2.setText(createCustomBodyText());
	        mBody2.setVisibility(View.VISIBLE);
	        
	        mBody3.setText(String.format(getText(R.string.default_ready_footer).toString(), Util.getCarrier()));
	        mBody3.setVisibility(View.VISIBLE);
	
	        // When installation is forced, the cancel button is removed so install is the only
	        // action; otherwise it becomes No thanks with a confirmation dialog.
	        if(Util.forceDefaultPackInstall()){
	        	btCancel.setVisibility(Button.GONE);
	        } else{
	        btCancel.setText(R.string.no_thanks);
	        btCancel.setOnClickListener(mOnClickNoThanks);
	        }
	        // The retry button is reused as the install button.
	        btRetry.setText(R.string.default_install);
	        btRetry.setOnClickListener(mOnClickInstall);
	        btRetry.setVisibility(View.VISIBLE);
	        hideContentForJa();
    	}
    }

    /**
     * Shows the waiting state and registers listeners for both the default and the core pack with
     * the shared manager, so that a finished batch can close the screen.
     */
    private void setViewInProgress() {
    	log.d("setViewInProgress()");
    	mBodyState.setText(String.format(getText(R.string.default_body_inprogress_block1).toString(), Util.getCarrier()));
        mBody1.setText(String.format(getText(R.string.default_body_block1).toString(),getText(R.string.app_name)));
        mBody1.setVisibility(View.VISIBLE);
        if(Util.isHeadlessClient()){
        	mBody2Parent.setVisibility(View.GONE);
        } else {
        mBody2.setText(createCustomBodyText());
        mBody2.setVisibility(View.VISIBLE);
        }
        
        mBody3.setVisibility(TextView.GONE);

        // Cancel becomes Continue, which only closes the screen.
        btCancel.setText(R.string.cont);
        btCancel.setOnClickListener(mOnClickOk);
        btRetry.setVisibility(View.GONE);
        
        hideContentForJa();
        

        // These descriptors give each listener its pack type: the default one is flagged as
        // default, the core one typed CORE, and the listeners answer isDefaultPack and isCorePack
        // from them.
        ServicePackMts defaultPack = new ServicePackMts();
        defaultPack.setId(String.valueOf(DataParameter.DEFAULT_PACK_ID));
        defaultPack.setDefaultPack(true);
        defaultPack.setUpdateProcess(false);

        downloadCallbacksListenerDefault = new DownloadCallbacksListener(defaultPack);
        MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerDefault);
        
        ServicePackMts corePack = new ServicePackMts();
        corePack.setId(String.valueOf(DataParameter.CORE_PACK_ID));
        corePack.setPackType(ServicePack.PackType.CORE); // added for different objects to register for download callbacks.
        corePack.setUpdateProcess(false);

        downloadCallbacksListenerCore = new DownloadCallbacksListener(corePack);
        MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerCore);
    }

    /**
     * Shows a long toast, asks the data server to retry the given pack, then swaps in fresh
     * listeners for the default and core packs.
     */
    final void retryDownloadDefaultPack(ServicePack defaultPack) {
    	log.d("retryDownloadDefaultPack()");
        Toast.makeText(this, R.string.network_error_notify_later, Toast.LENGTH_LONG).show();
        DataServerFactory.getInstance(this).retryDownloadDefaultPack(this, defaultPack);
        ServicePackMts mtsDefaultPack = new ServicePackMts();
        mtsDefaultPack.setId(String.valueOf(DataParameter.DEFAULT_PACK_ID));
        mtsDefaultPack.setDefaultPack(true);
        mtsDefaultPack.setUpdateProcess(false);

        // Each old listener is removed before its field is overwritten; otherwise the reference
        // onDestroy needs to unregister it would be lost.
        MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerDefault);
        downloadCallbacksListenerDefault = new DownloadCallbacksListener(mtsDefaultPack);
        MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerDefault);

        ServicePackMts mtsCorePack = new ServicePackMts();
        mtsCorePack.setId(String.valueOf(DataParameter.CORE_PACK_ID));
        mtsCorePack.setPackType(ServicePack.PackType.CORE); // added for different objects to register for download callbacks.
        mtsCorePack.setUpdateProcess(false);

        MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerCore);
        downloadCallbacksListenerCore = new DownloadCallbacksListener(mtsCorePack);
        MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerCore);
    }

    // Body text with its middle part highlighted
    private Spanned createCustomBodyText(){
    	// Concatenates three resource strings into HTML: grey outer parts and a yellow middle part
    	// padded with a space on each side, parsed into a styled Spanned for mBody2.
    	return Html.fromHtml("<font color=\"#7f7f7f\">"+getText(R.string.default_body_block2a)+"</font>"+"<font color=\"#fed000\"> "+getText(R.string.default_body_block2b)+" "+"</font>"+"<font color=\"#7f7f7f\">"+getText(R.string.default_body_block2c)+"</font>");
    }

    /**
     * Listener to handle status changes of download and installation of packs.
     */
    class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {
        /**
         * Pack descriptor built by setViewInProgress or retryDownloadDefaultPack; its flags decide
         * the reaction to completed batches.
         */
        ServicePackMts servicePackMts;

        /**
         * Constructor for the listener. Will handle behavior of the listener depending on the pack.
         * 
         * @param pack Type of pack to listen to for changes
         */
        DownloadCallbacksListener(ServicePackMts pack) {
            this.servicePackMts = pack;
        }

        /**
         * Per-item progress, completion and pause events are ignored; only whole-batch completion
         * affects this screen.
         */
        @Override
        public void onProgressUpdate(long contentId, int progress) {
        }

        @Override
        public void onBatchProgressUpdate(long batchId, int progress) {
        }

        @Override
        public void onDownloadComplete(long contentId, ErrorInfo exception) {
        }

        @Override
        public void onBatchComplete(long batchId, ErrorInfo exception) {
        	log.d("onBatchComplete() batchId:" + batchId);
            // Any batch error closes the screen for either pack; a successful batch closes it only
            // for the default pack listener, so a core pack batch finishing cleanly leaves the
            // screen open.
            if (exception != null) {
            	log.d("onBatchComplete() handle error:" + exception.getErrorCode().getDescription());
                finish();
            } else {
                if (servicePackMts.isDefaultPack()) {
                    finish();
                }
            }
        }

        @Override
        public void onDownloadPaused(long contentId) {
        }

        @Override
        public void onBatchPaused(long batchId) {
        }

        @Override
        public long getBatchID() {
            return -1;
        }

        @Override
        public long getContentID() {
            return 0;
        }

        /**
         * Answered from the stored descriptor, which carries the default flag or the CORE type set
         * when the listener was made.
         */
        @Override
        public boolean isDefaultPack() {
            return servicePackMts.isDefaultPack();
        }

        @Override
        public boolean isCorePack() {
            return servicePackMts.isCorePack();
        }
    }

    /**
     * Determines whether we need to send an intent to update the parameters with the server.
     * The stored device values are only refreshed when nothing has changed.
     * 
     * @return true to update the server.
     */
    public static boolean shouldRegisterUpdate() {
        // Checks run in a fixed order and the first mismatch returns true at once; comparisons
        // ignore case.
        try {
            TelephonyManager tm = (TelephonyManager) Util.getApplication().getSystemService(
                    Context.TELEPHONY_SERVICE);

            String carrier = Preferences.getDeviceCarrier();
            String color = Preferences.getDeviceColor();
            String make = Preferences.getDeviceMake();
            String model = Preferences.getDeviceModel();
            String meid = Preferences.getDeviceMEID();
            String mdn = Preferences.getDeviceMDN();
            String osVersion = Preferences.getDeviceOSVersion();
            String imageVersion = Preferences.getDeviceFirmwareVersion();
            String pkgVersion = Preferences.getDeviceIDVersion();

            // An absent carrier property reads as empty, so a stored empty carrier matches a
            // device without the property.
            String carrierProp = Util.getAndroidProp("ro.home.operator.carrierid", "");
            if (!carrier.equalsIgnoreCase(carrierProp)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): CARRIER changed");
                }
                return true;
            }

            // An absent color property defaults to "01" before comparing.
            String colorProp = Util.getAndroidProp("ro.device.color.prof", "01");
            if (!color.equalsIgnoreCase(colorProp)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): COLOR changed");
                }
                return true;
            }

            String currentMake = Build.MANUFACTURER;
            if (!make.equalsIgnoreCase(currentMake)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): MAKE changed");
                }
                return true;
            }

            String currentModel = Build.DEVICE;
            if (!model.equalsIgnoreCase(currentModel)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): MODEL changed");
                }
                return true;
            }

            // equalsIgnoreCase returns false for a null argument, so a null device id counts as
            // changed.
            String currentMeid = tm.getDeviceId();
            if (!meid.equalsIgnoreCase(currentMeid)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): DEVICEID changed");
                }
                return true;
            }

            // MDN rule: with a stored number, any different current value, null included, is a
            // change; with an empty stored number, only a non-null, non-empty current number is.
            // For example stored "" and current null gives no change.
            String currentMdn = tm.getLine1Number();
            if (mdn.length() > 0) {
                if (!mdn.equalsIgnoreCase(currentMdn)) {
                    if (log.isDebugLoggable()) {
                        log.d("shouldRegisterUpdate(): MDN changed");
                    }
                    return true;
                }
            } else if (currentMdn != null && currentMdn.length() > 0) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): MDN changed");
                }
                return true;
            }

            // The API level is compared as a decimal string, for example stored "23" against
            // SDK_INT 23 matches.
            String currentOsVersion = String.valueOf(Build.VERSION.SDK_INT);
            if (!osVersion.equalsIgnoreCase(currentOsVersion)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): OS VERSION changed");
                }
                return true;
            }

            String currentImageVersion = Build.ID;
            if (!imageVersion.equalsIgnoreCase(currentImageVersion)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): BUILD.ID changed");
                }
                return true;
            }

            // The app's own versionCode as a string; a NameNotFoundException from this lookup is
            // caught below and yields false.
            String currentPkgVersion = String.valueOf(Util.getApplication()
                    .getPackageManager().getPackageInfo(
                            Util.getApplication().getPackageName(),
                            PackageManager.GET_ACTIVITIES)
                    .versionCode);
            if (!pkgVersion.equalsIgnoreCase(currentPkgVersion)) {
                if (log.isDebugLoggable()) {
                    log.d("shouldRegisterUpdate(): ID VERSION changed");
                }
                return true;
            }

            // Stored values are refreshed only when every check matched; after a mismatch the old
            // values stay, so the same mismatch is found on the next call unless the preference is
            // changed elsewhere.
            Preferences.setDeviceCarrier(carrierProp);
            Preferences.setDeviceColor(colorProp);
            Preferences.setDeviceMake(currentMake);
            Preferences.setDeviceModel(currentModel);
            Preferences.setDeviceMEID(currentMeid);
            Preferences.setDeviceMDN(currentMdn);
            Preferences.setDeviceOSVersion(currentOsVersion);
            Preferences.setDeviceFirmwareVersion(currentImageVersion);
            Preferences.setDeviceIDVersion(currentPkgVersion);
        } catch (IllegalArgumentException e) {
            log.w("shouldRegisterUpdate(): ", e);
        } catch (PackageManager.NameNotFoundException e) {
            log.w("shouldRegisterUpdate(): ", e);
        }

        return false;
    } // shouldRegisterUpdate()
}
