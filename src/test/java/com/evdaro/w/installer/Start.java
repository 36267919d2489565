package com.evdaro.w.installer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, as the README says: Robolectric creates the manifest's
 * Application, then starts the component named by -Dstart (an Activity, Service or
 * BroadcastReceiver class; -Daction sets the intent's action) and prints what the screen
 * shows or what the program logged. The stand-in servers run on loopback and the program's
 * settings point at them. Not a test: surefire runs it only with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        jp.norvemex.mobileid.stub.MtsStubServer packServer = new jp.norvemex.mobileid.stub.MtsStubServer(false);
        jp.norvemex.mobileid.installer.util.ConfigItems.setValue("chargeHostName", packServer.url());
        jp.norvemex.mobileid.installer.util.ConfigItems.setValue("nonChargeHostName", packServer.url());
        com.evdaro.ms.smf.stub.CarrierApiStubServer carrierServer =
                new com.evdaro.ms.smf.stub.CarrierApiStubServer(new java.util.Properties());
        com.evdaro.ms.smf.Preferences.Companion.get(app).writeString("smf", "server_url", carrierServer.url());
        // the older installer's servers: its URL settings name 127.0.0.1:8080
        new com.evdaro.w.installer.stub.LegacyStubServer(8080);
        // the current version's device API server: the host of the ORT environment (picker setting),
        // reached through the server's proxy; it accepts the credentials the mcm.keys.<n> properties give
        app.getSharedPreferences("shared", 0).edit().putInt("serverEnvironment", 1).commit();
        if (java.security.Security.getProvider(com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider.NAME) == null) {
            java.security.Security.addProvider(new com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider());
        }
        new com.evdaro.installer.stub.DeviceApiStubServer(com.evdaro.installer.config.MobileIdUrls.INSTANCE.getHost(1),
                System.getProperty("mcm.keys.7", ""), System.getProperty("mcm.keys.2", ""),
                System.getProperty("mcm.keys.5", "")).route();
        String name = System.getProperty("start", "");
        if (name.isEmpty()) {
            return;
        }
        Class<?> cls = Class.forName(name);
        Intent intent = new Intent(app, cls);
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        if (Activity.class.isAssignableFrom(cls)) {
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
        } else if (Service.class.isAssignableFrom(cls)) {
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            app.sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
