/*
 * Acts as an app widget configuration screen that hands the real update check to another activity.
 * onCreate loads updater.properties into a static Properties shared by all instances, reads the
 * widget id and no-prompt flag, then either finishes at once when started by the updater's
 * completion callback for this package, or launches the updater with a per-device URL. The updater
 * receives a post-update Intent that routes back here with ACTION_UPDATE_COMPLETED, closing the
 * loop. Each exit path calls configDone() first, so the widget host receives RESULT_OK with the
 * widget id.
 */
package com.evdaro.id.updater;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationActivity extends Activity {
    private Logger log = Logger.getLogger(ConfigurationActivity.class);

    public static final String EXTRA_ALT_TITLE = "com.evdaro.ce.updater.EXTRA_ALT_TITLE";
    public static final String EXTRA_NO_PROMPT = "com.evdaro.ce.updater.EXTRA_NO_PROMPT";
    public static final String EXTRA_POST_UPDATE_ACTION = "com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION";
    public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";

    public static final String ACTION_UPGRADE_CHECK = "com.evdaro.action.UPGRADE_CHECK";
    private static final String ACTION_UPDATE_COMPLETED = "com.evdaro.id.updater.ACTION_UPDATE_COMPLETED";

    private static Properties props;

    /**
     * Stays -1 when the launch intent has no extras; with extras but no widget id it becomes
     * AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    private int mAppWidgetId = -1;
    private boolean mNoPrompt = false;

    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);

        init();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mNoPrompt = extras.getBoolean(EXTRA_NO_PROMPT, false);
        }

        // If this was a callback caused by the updater, handle it accordingly.
        if (ACTION_UPDATE_COMPLETED.equals(getIntent().getAction()) && getIntent().getStringExtra(EXTRA_PACKAGE_NAME).equals(getPackageName())) {
            configDone();
            finish();
        } else {
            // Dismiss the notification with id 0 before starting the update check.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(0);
            // Window features must be requested before any content view is set, which holds here
            // because none is set.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            invokeUpdater();
        }
    }

    private void init() {

        // props is static, so only the first instance in the process reads the asset; if opening
        // the asset fails, props stays null and the next instance tries again.
        if (props == null) {

            try {
                Resources res = getResources();
                AssetManager asstMgr = res.getAssets();
                InputStream is = asstMgr.open("updater.properties");
                try {
                    props = new Properties();
                    props.load(is);
                } finally {
                    is.close();
                }

                log.d("Loaded the updater properties for package: " + getPackageName());

            } catch (IOException e) {
                    log.e("Failed to load the updater properties for package: " + getPackageName(), e);
            }
        }
    }

    private void invokeUpdater() {
        try {
            log.d("INVOKING UPDATER...");

            // The per-device URL travels as the intent data; the title, prompt flag and callback
            // intent travel as extras.
            Intent i = new Intent(ACTION_UPGRADE_CHECK);

            String base = props.getProperty("update.base.url");
            String jsonString = props.getProperty("json.name", "latest.json");

            base += "/" + Build.MANUFACTURER + "/" + Build.MODEL + "_" + Build.ID + "/" + jsonString;
            String updater_url = base.toLowerCase();

            i.setData(Uri.parse(updater_url));
            i.putExtra(EXTRA_ALT_TITLE, "Performing update check for " + getString(getApplicationInfo().labelRes));
            i.putExtra(EXTRA_NO_PROMPT, mNoPrompt);
            Intent postUpdateAction = new Intent(ACTION_UPDATE_COMPLETED);
            postUpdateAction.addCategory("android.intent.category.DEFAULT");
            // CLEAR_TOP makes the callback clear any activities above an existing instance of this
            // activity in the task instead of stacking a new one on top of them.
            postUpdateAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            postUpdateAction.putExtra(EXTRA_PACKAGE_NAME, getPackageName());
            i.putExtra(EXTRA_POST_UPDATE_ACTION, postUpdateAction);

            startActivityForResult(i, 0);
            // The OK result with the widget id is set now, while the updater is still running,
            // instead of waiting for onActivityResult.
            configDone();
        } catch (RuntimeException e) {
            log.e("Exception: ", e);
            configDone();
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String msg;

        // Only RESULT_CANCELED gets a message naming the app; every other code, RESULT_OK
        // included, shows the default text, and either way the activity finishes with RESULT_OK.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                msg = "Update of " + getString(getApplicationInfo().labelRes) + " canceled";
                break;

            default:
                msg = "This should never happen";
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        configDone();
        finish();

    }

    private void configDone() {
        // Follows the app widget configuration contract: RESULT_OK plus EXTRA_APPWIDGET_ID tells
        // the host the widget may be added.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
    }
}
