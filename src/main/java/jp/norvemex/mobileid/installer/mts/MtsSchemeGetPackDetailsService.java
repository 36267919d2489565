/*
 * Loads one pack's details for a pack id given in the start intent and opens the matching screen.
 * onStartCommand checks the "UpdatePackId" extra, shows a preparing dialog and calls
 * fetchPackById. fetchPackById starts MtsPackContentService with the numeric id and a Messenger.
 * The reply comes back to IncomingHandler, which shows a restricted-access or no-pack dialog, or
 * hands the pack to startProcess with an update or install action. packID holds the id of the
 * current request, and the service stops itself after the reply or as soon as the input is
 * rejected.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;

public class MtsSchemeGetPackDetailsService extends Service {
    private static Logger log = jp.norvemex.mobileid.a.Logger
            .getLogger(MtsSchemeGetPackDetailsService.class);

    private String packID;
    private Boolean isUpdateProcess;
    
    /**
     * Sent with each request so MtsPackContentService can reply. Because the Handler is built when
     * the service object is created, replies run on that thread.
     */
    final Messenger mClientMessenger = new Messenger(new IncomingHandler());

    public MtsSchemeGetPackDetailsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so this service is only used through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.hasExtra("UpdatePackId")) {

                packID = intent.getStringExtra("UpdatePackId");
                // This only rejects a null or empty id. A non-numeric id passes here and is caught
                // in fetchPackById.
                if (packID != null && packID.length() > 0) {
                    log.i("onStartCommand(): PackID = " + packID);

                    // Display dialog "Preparing Pack Details"
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(),
                            MtsDialogActivity.class);
                    i.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS);
                    // NEW_TASK is needed because a Service is not an Activity context and cannot
                    // start an activity into an existing task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    log.v("CallStartActivity", i);
                    startActivity(i);

                    
                    isUpdateProcess = intent.getBooleanExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", false);
                    
                    log.d("onResume() packID:" + packID);
                    // The request is asynchronous, so the service keeps running until
                    // IncomingHandler gets the reply and calls stopSelf.
                    fetchPackById(packID);

                } else {
                    log.w("onStartCommand(): PackID extra is zero length!");
                    stopSelf();
                }
            } else {
                log.w("onStartCommand(): PackID extra is missing!");
                stopSelf();
            }
        } else {
            log.w("onStartCommand(): started with null intent; skipping");
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            log.d("IncomingHandler() what:" + msg.what);
            Bundle extras = msg.getData();
            Intent i;

            switch (msg.what) {
                // Pack details received
                case MtsDownloadActivity.WHAT_MESSAGE_PACK_BY_ID_COMPLETE:
                    ServicePackMts servicePackMts = (ServicePackMts) extras
                            .getSerializable("sp");

                    // With the UI locked, only packs whose getLockAppUi() is true go on. Any other
                    // pack gets the limited-access dialog, and startProcess is not called.
                    if (Preferences.isUILocked()
                            && servicePackMts.getLockAppUi() == false) {
                        log.d("Preferences.isUILocked(): True"
                                + " && servicePackMts is not enterprise pack");

                        // Display dialog to explain that UI is locked
                        i = new Intent();
                        i.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_LIMITED_ACCESS);
                        i.setClass(MtsSchemeGetPackDetailsService.this,
                                MtsDialogActivity.class);
                        // CLEAR_TASK clears the dialog activity's task first, so the preparing
                        // dialog does not stay underneath.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        i.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE,
                                DataParameter.ErrorCode.PACK_DETAILS_RESTRICTED);

                        log.v("CallStartActivity", i);
                        startActivity(i);
                    } else {
                    	// The stored version decides the action. With no stored version, or the
                    	// same one, the action is install_from_scheme. A different one gives
                    	// update. For example, stored "1.2" with server "1.3" leads to
                    	// action.update.pack.
                    	if(DownloadCPHelper.getPackVersion(servicePackMts.getPackId()) != null) {
                    		if (!servicePackMts.getVersion().equals(DownloadCPHelper.getPackVersion(servicePackMts.getPackId()))) {
                    			startProcess(servicePackMts, "action.update.pack");
                    		} else {
                    			startProcess(servicePackMts, "action.install_from_scheme");
                    		}
                    	} else {
                            startProcess(servicePackMts, "action.install_from_scheme");
                    	}
                    }

                    break;
                    
                // Error getting pack details
                case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PACK_BY_ID:

                    i = new Intent();
                    i.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME);
                    i.setClass(MtsSchemeGetPackDetailsService.this,
                            MtsDialogActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    i.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE,
                            DataParameter.ErrorCode.PACK_DETAILS_NO_PACK_AVAILABLE);

                    log.v("CallStartActivity", i);
                    startActivity(i);
                    break;

                default:
            }

            // MtsPackContentService sends one reply per request (7, -9 or -15), so any reply ends it.
            stopSelf();
        }
    }

    private void fetchPackById(String packId) {
        Intent i = new Intent();
        i.setClass(this, MtsPackContentService.class);
        i.putExtra("extra.client.messenger", mClientMessenger);
        // The id must parse as a decimal long. Anything else closes the dialog and stops the
        // service, and the caller only checks that it is non-empty.
        try {
            // For example, "42" becomes 42L, while "4a2" throws NumberFormatException.
            i.putExtra("extra.pack.id", Long.valueOf(packId));
        } catch (NumberFormatException e) {
            log.w("fetchPackById(): PackID is not a number");
            // A null pack makes startProcess only close the preparing dialog and open nothing
            // else.
            startProcess(null, "");
            stopSelf();
            return;
        }

        log.v("CallStartService", i);
        startService(i);
    }

    /**
     * Always closes the preparing dialog first. When a pack is given, it then opens MtsPackDetails
     * with the pack, the request time and the action. An empty action leaves the intent's action
     * unset.
     */
    private void startProcess(ServicePackMts servicePackMts, String action) {

        // Finish "getting pack details" dialog
        Intent i = new Intent();
        i.setAction(MtsDialogActivity.ACTION_FINISH_DIALOG);
        i.setClass(this, MtsDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        log.v("CallStartActivity", i);
        startActivity(i);

        if (servicePackMts != null) {
            i = new Intent(this, MtsPackDetails.class);

            i.putExtra("sp", servicePackMts);
            i.putExtra("time_update_requested",
                    System.currentTimeMillis());
            if (!action.equals("")) {
                i.setAction(action);
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            log.v("CallStartActivity", i);
            startActivity(i);
        }
    }

}
