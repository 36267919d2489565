/*
 * Launches an external update-check activity through an ACTION_UPGRADE_CHECK intent and finishes
 * when that activity returns. The intent's data URI is built from the bundled updater.properties
 * and the device's manufacturer, model and build id. onCreate loads the properties once per
 * process into a static field, then picks interactive or no-prompt mode from the incoming action;
 * any other action leaves the activity open and idle. The extras passed along are a title, the
 * prompt flag and an intent to start after the update, which defaults to ManagePacksActivity.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UpdaterClient extends Activity {
    public static final String ACTION_INTERACTIVE_UPDATE = "com.evdaro.w.installer.ACTION_INTERACTIVE_UPDATE";

    public static final String ACTION_COMPLETE_UPDATE = "com.evdaro.w.installer.ACTION_COMPLETE_UPDATE";
    
    public static final String EXTRA_ALT_TITLE = "com.evdaro.ce.updater.EXTRA_ALT_TITLE";

    public static final String EXTRA_NO_PROMPT = "com.evdaro.ce.updater.EXTRA_NO_PROMPT";

    public static final String EXTRA_POST_UPDATE_ACTION = "com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION";

    public static final String EXTRA_ALT_UPDATE_URL = "com.evdaro.ce.updater.EXTRA_ALT_URL";

    public static final String ACTION_UPGRADE_CHECK = "com.evdaro.action.UPGRADE_CHECK";

    static final long UPDATE_INFO_CACHE_TIME = 86400000L; // 24 hours
    /**
     * The request codes separate the two modes, although onActivityResult finishes the activity
     * for both.
     */
    private static final int REQUEST_INTERACTIVE_UPDATE = 0;
    private static final int REQUEST_NO_PROMPT_UPDATE = 1;

    private static Logger log = Logger.getLogger(UpdaterClient.class);
    
    /**
     * Shared by all instances; while it is null, getUpdateCheckUrl returns an empty string.
     */
    private static Properties props;
    
    private String getUpdateCheckUrl() {
    	String url = "";
    	if (props != null) {
    		// The availability of a mobile network decides which base URL is used.
    		if (Util.isMobileNetworkAvailable(getApplicationContext()) ) {
    			url = props.getProperty("update.base.url");
    		} else {
    			// This is an invalid url
    			url = "http://updates.example/this-does-not-exist.apk";
    		}
			String jsonName = props.getProperty("json.name", "latest.json");
			url += "/" + Build.MANUFACTURER + "/" + Build.MODEL + "_" + Build.ID + "/" + jsonName;
    	}
    	// The whole URL, including the base from properties, is lowercased.
    	log.i("Update URL: " + url.toLowerCase());
    	return url.toLowerCase();
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.updater);

        Intent i = getIntent();
        if (i == null) {
            finish();
        } else {
        	init();
            String action = i.getAction();
            // May be null, in which case invokeUpdater supplies a default.
            Intent postUpdateAction = i.getParcelableExtra(EXTRA_POST_UPDATE_ACTION);
            if (ACTION_INTERACTIVE_UPDATE.equals(action)) {
                invokeUpdater(getString(R.string.checking_for_update), false,
                        postUpdateAction);
            } else if (ACTION_COMPLETE_UPDATE.equals(action)) {
                invokeUpdater(getString(R.string.updating_installer), true,
                        postUpdateAction);
            }
        }
    }

    private void init() {
        // If opening the asset fails, props stays null and a later onCreate tries again. If load
        // fails, props is already a non-null, possibly partial set and is not reloaded.
        if (props == null) {
        	try {
	            Resources resources = getResources();
	            AssetManager assetManager = resources.getAssets();
	            InputStream inputStream = assetManager.open("updater.properties");
	            try {
	                props = new Properties();
	                props.load(inputStream);
	                log.d("Loaded the updater properties");
	            } finally {
	                // The stream is closed whether or not load succeeds.
	                inputStream.close();
	            }
        	} catch (IOException e) {
        		log.e("Failed to load the updater properties", e);
        	}
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case REQUEST_INTERACTIVE_UPDATE:
            finish();
            break;

        case REQUEST_NO_PROMPT_UPDATE:
            finish();
            break;
        }
    }

    private void invokeUpdater(String customTitle, boolean noPrompt,
            Intent postUpdateAction) {

        try {
            log.i("invokeUpdater");
            
            Intent i = new Intent(ACTION_UPGRADE_CHECK);
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setData(Uri.parse(getUpdateCheckUrl()));
            i.putExtra(EXTRA_ALT_TITLE, customTitle);
            i.putExtra(EXTRA_NO_PROMPT, noPrompt);
            if (postUpdateAction == null) {
            	postUpdateAction = new Intent(getApplicationContext(), ManagePacksActivity.class);
            }
            // With CLEAR_TOP, starting this intent later removes any activities above an existing
            // instance of its target.
            postUpdateAction.addCategory(Intent.CATEGORY_DEFAULT);
            postUpdateAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(EXTRA_POST_UPDATE_ACTION, postUpdateAction);
            startActivityForResult(i,
                    noPrompt ? REQUEST_NO_PROMPT_UPDATE
                            : REQUEST_INTERACTIVE_UPDATE);
        } catch (RuntimeException r) {
            log.e("Updater cannot be started", r);
            finish();
        }
    }

    /**
     * A plain holder with public fields that this class never fills itself.
     */
    public static class UpdateCheckResult {
    	
    	public boolean success;
    	/** The URL of the latest version */
    	public String url;
    	/** The version (number) of the latest version */
    	public String version;
    	/** The json url that informed this update */
    	public String jsonUrl;
    	/** whether a new update is available or not */
    	public boolean updateAvailable;
    	/** any exception that was raised during request processing */
    	public Exception error;
    	
    	public UpdateCheckResult() {		
    	}
    }
}
