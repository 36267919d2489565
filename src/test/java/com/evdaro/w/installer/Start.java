package com.evdaro.w.installer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, as the README says: Robolectric creates the manifest's
 * Application, then starts the component named by -Dstart (an Activity, Service or
 * BroadcastReceiver class; -Daction sets the intent's action, -Ddata its data) and prints what
 * the screen shows (of the Activity the component starts, too), the jobs JobScheduler and
 * WorkManager hold and what the program logged. As Android does at start-up, the manifest's
 * InitializationProvider (WorkManager's initializer) is created first. -Dclick=<text> taps the
 * screen's item with that text, as a user would, and prints the dialog or screen it shows. The
 * stand-in servers run on loopback and the program's settings point at them. Not a test: surefire runs it only with -Dtest=Start.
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
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        Class<?> cls = Class.forName(name);
        Intent intent = new Intent(app, cls);
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        if (Activity.class.isAssignableFrom(cls)) {
            show(intent);
        } else if (Service.class.isAssignableFrom(cls)) {
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            app.sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && !Activity.class.isAssignableFrom(cls)) {
            show(started);
        }
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("job " + job.getId() + ": " + job.getService().getClassName());
        }
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.Builder.fromStates(java.util.Arrays.asList(WorkInfo.State.values())).build()).get()) {
            System.out.println("work " + work.getTags() + ": " + work.getState());
        }
    }

    private static void show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, click, View.FIND_VIEWS_WITH_TEXT);
            View view = found.get(0);
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("after a tap on " + click + ":");
            print((dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView(), "  ");
        }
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
