/*
 * Shows the install-success dialog for one pack and, after a configured delay, switches to a home
 * app and finishes the activity. onCreate reads the auto-click delay and records the starting
 * orientation. onCreateDialog fills the base dialog and posts mRunnable on mHandler. The OK
 * button, onDismiss and onPause all remove or bypass that pending runnable and choose a home
 * target the same way: with the UI locked and the pack not a lock-app pack, the enterprise pack's
 * home app; otherwise the pack's own route. sendBroadcastInstallDialogDismiss is shared by those
 * paths and broadcasts at most once per resume.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.WInstallerApp;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * install finished dialog
 */
public class DialogFinished extends DialogBase {
    /** debug log  */
    Logger log = Logger.getLogger(DialogFinished.class);

    /** previous rotation status */
    private int prevOritentation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Delay in milliseconds before mRunnable runs on its own; a negative value turns auto-click
     * off. It is static, so every instance shares the last value read by init().
     */
    private static long mAutoClickWaitMs = 0;

    /**
     * handler/runnable to control timing of auto click
     */
    final Handler mHandler = new Handler();
    /**
     * True once the dismiss broadcast has gone out; onResume sets it back to false.
     */
    private boolean mIsBroadcastSend = false;

    public DialogFinished() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // init() must run before onCreateDialog, which reads mAutoClickWaitMs to schedule the
        // auto-click.
        init();
        // The check keeps an orientation already recorded if onCreate runs again on this instance;
        // onPause compares against it to tell a rotation from a real pause.
        if (prevOritentation == Configuration.ORIENTATION_UNDEFINED) {
            prevOritentation = getResources().getConfiguration().orientation;
        }
    }

    private void init() {
        // The config value is in seconds; for example 5 gives 5 * 1000L = 5000 ms. The long
        // literal makes the product a long.
        mAutoClickWaitMs = (ConfigItems.getValueAsInt("autoClickPackInstalledDialogWait"))*1000L;
    }

    /**
     * Creates the install finished dialog showing the installed pack's title
     * and icon.
     * <p>
     * positive button is OK->finish()
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mDialog, mCenterText, mPackIcon, mProgress, mTopText and mServicePack are inherited
        // fields, used here after the superclass call has had the chance to set them.
        super.onCreateDialog(savedInstanceState);
        Log.d("FINISH DIALOG", "Do we have mPackIcon " + mPackIcon);
        log.d("onCreateDialog() Do we have mPackIcon " + mPackIcon);

        mDialog.setTitle(R.string.install_success_title);
        mCenterText.setText(getString(R.string.install_success));

        mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                 getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels the pending auto-click so it cannot start a home app after the
                        // user has already closed the activity.
                        mHandler.removeCallbacks(mRunnable);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().finish();
                        }
                    }
                });

        Log.d("DIALOG FINISH", "is icon bitmap available " + mServicePack.getIconBitmap());
        log.d("onCreateDialog is icon bitmap available " + mServicePack.getIconBitmap());
        // Loads the pack icon from its URL into mPackIcon, with ic_default as the fallback image.
        DataServerFactory.getInstance(getActivity()).loadImgToView(mPackIcon, mServicePack.getIconUrl(), R.drawable.ic_default);
        mProgress.setVisibility(View.GONE);

        // start the timer for auto-click, if this is enabled.
        mHandler.removeCallbacks(mRunnable);
        // Removing callbacks first keeps only one auto-click pending when onCreateDialog runs
        // again. Zero posts the click at once, and any negative delay posts nothing.
        if (mAutoClickWaitMs >= 0)
            mHandler.postDelayed(mRunnable, mAutoClickWaitMs);

        mTopText.setText(mServicePack.getTitle());
        return mDialog;
    }

    final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            ComponentName cn = null;

            // A locked UI with a pack that is not a lock-app pack sends the user to the enterprise
            // pack's home app. If that lookup returns null, nothing is started and nothing is
            // broadcast.
            if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
                cn = HomeAppHelper.instance().retrievePackHomeAppInfo(
                    Preferences.getEnterprisePackId());
                if (null != cn) {
                    log.d("run(): LockUI Starting component = "
                            + cn.toString());
                    Util.startHomeApp(cn);
                        sendBroadcastInstallDialogDismiss();
                }
            } else {

                /*
                 * Start the installed pack's home app, or the launcher's
                 * component if the pack has none.
                 */
                cn = HomeAppHelper.instance().retrievePackHomeAppInfo(
                        mServicePack.getId());

                // Falls back to the launcher strategy's component when the installed pack has no
                // home app of its own.
                if (null == cn) {
                    cn = WInstallerApp.getLauncherStrategy().getComponentName();
                }

                if (log.isDebugLoggable()) {
                    if (null != cn) {
                        log.d("run(): Starting component = "
                                + cn.toString());
                    }
                    else {
                        log.d("run():  Starting home app. cn == null.");
                    }
                }

                Util.startHomeApp(cn);
                sendBroadcastInstallDialogDismiss();
            }
            // The activity may already be gone or finishing when the delayed runnable fires, so
            // both are checked before finish().
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }
    };

    /*
     * Notify the callback messenger of the dismissal, then go to the home app.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog is closing, so the pending auto-click is dropped before its own navigation
        // runs.
        mHandler.removeCallbacks(mRunnable);

        // send call back to the callback messenger
        Message message = Message.obtain();
        Bundle data = new Bundle();
        // The message carries an empty Bundle; only its what code tells the receiver that the
        // dialog was dismissed.
        message.setData(data);
        message.what = DataParameter.InstallingWhatMsg.WHAT_MESSAGE_DISMISS_DIALOG;

        try {
            if (callBackMessenger != null) {
                log.v("Messenger#send instance["
                        + callBackMessenger.toString() + "],what=["
                        + message.what + "]", message.getData());

                callBackMessenger.send(message);
            }
        } catch (RemoteException e) {
            // A RemoteException is only printed, and the home-app navigation below still runs.
            e.printStackTrace();
        }
 
        ComponentName cn = null;

        if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
            cn = HomeAppHelper.instance().retrievePackHomeAppInfo(
                Preferences.getEnterprisePackId());
            if (null != cn) {
                log.d("onDismiss() LockUI Starting component = "
                        + cn.toString());
                Util.startHomeApp(cn);
                sendBroadcastInstallDialogDismiss();
            }
        } else {

            // Outside the locked case, handleBHSInstall decides what happens with the installed
            // pack.
            InstallerUtil.handleBHSInstall(mServicePack);
            sendBroadcastInstallDialogDismiss();
        }
    }

    @Override
    public void onDestroyView() {
        /*
         * Since this dialog is being retained, clear the dismiss message so
         * it is not dismissed when its view is destroyed.
         */
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        final int currentOrientation = getResources()
                .getConfiguration().orientation;
        log.d("onPause() currentOrientation = "
                + currentOrientation + " prevOritentation " + prevOritentation);

        // Go back to the home app.

        ComponentName cn = null;

        // Runs on every pause, rotation included, with the same target rule as onDismiss. The flag
        // in sendBroadcastInstallDialogDismiss stops the broadcast from going out twice.
        if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
            cn = HomeAppHelper.instance().retrievePackHomeAppInfo(
                    Preferences.getEnterprisePackId());
            if (null != cn) {
                log.d("onPause() LockUI Starting component = "
                        + cn.toString());
                Util.startHomeApp(cn);
                sendBroadcastInstallDialogDismiss();
            }
        } else {

            InstallerUtil.handleBHSInstall(mServicePack);
            sendBroadcastInstallDialogDismiss();
        }

        // A changed orientation means the pause came from rotation, so only the stored value is
        // updated. Otherwise MtsPackInstallerService is started with BUTTON_INTENT set to "Yes".
        if (currentOrientation != prevOritentation) {
            // Rotated
        	log.d("isRotation true at onPause()");
            prevOritentation = currentOrientation;
        } else {
            /*
             * Not a rotation: notify the installer service.
             */
        	log.d("isRotation false at onPause(), sending button intent");
            Intent i = new Intent(getActivity(), MtsPackInstallerService.class);
            i.putExtra("BUTTON_INTENT", "Yes");
            log.v("CallStartService", i);
            getActivity().startService(i);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        log.d("onDetach()");
        super.onDetach();
    }

    @Override
    public void onResume() {
        log.d("onResume()");
        super.onResume();
        // Clearing the flag lets the next pause or dismissal broadcast once again.
        mIsBroadcastSend = false;
    }

    /*
     * Broadcast the install dialog dismissal once, for the default pack only.
     */
    final void sendBroadcastInstallDialogDismiss() {
        // Only the default pack broadcasts, and only once while the flag is unset, even though
        // onPause, onDismiss and mRunnable may all call this.
        if (mServicePack.isDefaultPack() && mIsBroadcastSend == false) {
            SetupWizardListener.broadcastInstallDialogDismiss();
            mIsBroadcastSend = true;
        }
    }
}
