package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.service.TestService;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * This receiver starts the test service with the requested test action
 * when the correct secret extra is supplied.
 * 
 *
 */
public class TestReceiver extends BroadcastReceiver {

    /** 
     * Intent used to run a test in the service
     */
    public static final String INTENT_RUN_TEST = "com.evdaro.w.installer.receiver.TestReceiver.RUN_TEST";
    
    /** 
     * Parameter used to tell the service which test case to run
     */
    public static final String EXTRA_TEST_ACTION = "TEST_ACTION";
    
    private final static String EXTRA_NAME_SECRET = "secret";
    private final static String EXTRA_VALUE_SECRET = "sprint";
    
    private Logger log = Logger.getLogger(TestReceiver.class);
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.isWorkProfileUser(context)) {
            return;
        }
        log.d("onReceive(): Received: " + intent.getAction());

        String secret = intent.getStringExtra(EXTRA_NAME_SECRET);
        String testAction = intent.getStringExtra(EXTRA_TEST_ACTION);

        if ((secret == null) || (testAction == null)) {
            log.w("onReceive(): Secret or Test Action extra not found");
            return;
        }

        if (!secret.equalsIgnoreCase(EXTRA_VALUE_SECRET)) {
            log.w("onReceive(): Wrong secret value");
            return;
        }

        log.i("onReceive(): Starting test service");
        Intent startIntent = new Intent(context, TestService.class);
        startIntent.setAction(testAction);
        context.startService(startIntent);

    }
    
}
