/*
 * An activity that closes itself as soon as it is created, and also finishes on receiving any
 * activity result if it is not already finishing, logging both events.
 */
package jp.norvemex.mobileid.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;

public class ConfigurationActivity extends Activity {

    private Logger log = Logger.getLogger(ConfigurationActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.i("onCreate()");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        log.i("onActivityResult(): requestCode = "+requestCode + " resultCode ="+resultCode);
        if (!isFinishing()) {
            finish();
        }
    }
}
