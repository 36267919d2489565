/*
 * Starts NotifyInstallDefaultPackActivity with ACTION_NOTIFY and FLAG_ACTIVITY_CLEAR_TOP, then
 * finishes itself.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifyInstallDefaultPackActivityFake extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, NotifyInstallDefaultPackActivity.class);
        intent.setAction("com.evdaro.w.installer.ACTION_NOTIFY");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }
}
