/*
 * Shows a screen where the user can ask for a manual check for updated packs and can see when the
 * last check happened. A click first tests connectivity and roaming. If the check is allowed, the
 * click starts MtsPackUpdateService and passes it feedbackMessenger, then disables the button and
 * shows a "checking" label. Replies sent through that messenger reach feedBackHandler. The handler
 * re-enables the button, refreshes the last-check text and picks a dialog from the reply's what
 * code. The messenger is built at the end of onCreate, so it exists before any click can read it.
 */
package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogEnterprise;

public class EnterpriseActivity extends ChameleonActivity {
    static Logger log = Logger.getLogger(EnterpriseActivity.class);

    Button updateButton;
    Context context;
    /**
     * Values a reply Message carries in its what field to get a dialog; any other value only
     * resets the button and the last-check text.
     */
    public final static int WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE = 1;
    public final static int WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE = 2;
    public final static int WHAT_MESSAGE_ENTERPRISE_PACK_ERROR = 3;
    private TextView updateNotifications;
    private TextView updateTextView;
    private TextView tvExplanation;

    private Handler feedBackHandler;
    /**
     * Sent to the service under the extra "extra.client.messenger" so the service can post results
     * to feedBackHandler, which runs on the thread that built it, the main thread in onCreate.
     */
    Messenger feedbackMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mts_enterprise);
        context = this;
        getActionBar().setTitle(getString(R.string.app_name));
        getActionBar().setSubtitle(getString(R.string.enterprise_edition));

        updateNotifications = (TextView) findViewById(R.id.manage_packs_update);
        updateNotifications.setText(R.string.manage_packs_update);
        Util.setTypefaceToDefault(updateNotifications);
        updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setText(R.string.check_for_update);
        updateButton.setEnabled(true);
        updateButton.setTypeface(Util.getDefaultTypeface());
        updateButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseBoolean returns false for null or for any text other than "true" (ignoring
                // case), so a missing config value counts as not allowed.
                Boolean allowUpdate = Boolean.parseBoolean(ConfigItems.getValue("allowUpdateCheckWhileRoaming"));

                // Needs a connection, and while roaming either Wi-Fi or the config switch
                if (!(Util.isConnected(context)) || !((Util.isRoamingWithWifi(context) || allowUpdate))) {
                    // The message joins the network-problem text with an error code:
                    // CANNOT_CONNECT_TO_SERVER as a string, followed by the extra code built for
                    // -7.
                    AlertDialogFragment dialog = buildAlertDialogFragment(R.string.connection_fail,
                            getString(R.string.network_problem) +
                                    String.format(getString(R.string.eh_pack_code), String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER)
                                            + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-7, null, 0)));
                    changeDialog(dialog);
                } else {
                    if (log.isDebugLoggable()) {
                        log.d("check_for_update connect OK");
                    }
                    // The service gets the manual flag and the messenger to reply through; the
                    // button stays disabled until a reply reaches feedBackHandler, so repeated
                    // clicks cannot start overlapping checks.
                    Intent i = new Intent(context, MtsPackUpdateService.class);
                    i.putExtra("manual_update_check", true);
                    i.putExtra("extra.client.messenger", feedbackMessenger);
                    log.v("CallStartService", i);
                    startService(i);
                    updateButton.setText(R.string.checking_for_update);
                    updateButton.setEnabled(false);
                }

            }
        });
        updateTextView = (TextView) findViewById(R.id.update_status_text);
        updateTextView.setTypeface(Util.getDefaultTypeface());

        tvExplanation = (TextView) findViewById(R.id.tv_explanation);
        tvExplanation.setTypeface(Util.getDefaultTypeface());
        String explanationText = String.format(getString(R.string.enterprise_explanation), getString(R.string.app_name));
        tvExplanation.setText(explanationText);

        showLastUpdateTime();
        // The button reset and the time refresh run before the switch, so they happen for every
        // reply, including unknown what codes.
        feedBackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (log.isDebugLoggable()) {
                    log.d("handleMessage(): what = " + msg.what);
                }
                updateButton.setText(R.string.check_for_update);
                updateButton.setEnabled(true);
                showLastUpdateTime();
                // packId is read from the "packId" key of the reply's bundle and may be null if
                // that key is absent; it goes unchanged into DialogEnterprise.
                String packId = "";
                if (msg.getData() != null)
                    packId = msg.getData().getString("packId");
                switch (msg.what) {
                    case WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE:
                        DialogEnterprise dialogEnterprise = new DialogEnterprise(WHAT_MESSAGE_ENTERPRISE_PACK_HAS_UPDATE, packId);
                        changeDialog(dialogEnterprise);
                        break;
                    case WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE:
                        DialogEnterprise dialogNoUpdate = new DialogEnterprise(WHAT_MESSAGE_ENTERPRISE_PACK_NO_UPDATE, packId);
                        changeDialog(dialogNoUpdate);
                        break;
                    // Shows the same connection-failure dialog, with the same code, as the offline
                    // branch of the click listener.
                    case WHAT_MESSAGE_ENTERPRISE_PACK_ERROR:
                        AlertDialogFragment dialog = buildAlertDialogFragment(R.string.connection_fail,
                                getString(R.string.network_problem) +
                                        String.format(getString(R.string.eh_pack_code), String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER)
                                                + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-7, null, 0)));
                        changeDialog(dialog);
                        break;
                    default:
                        break;
                }
            }
        };
        // Built after the handler is assigned, so it always wraps a non-null handler.
        feedbackMessenger = new Messenger(feedBackHandler);
    }

    /**
     * Builds a cancelable dialog with a single Done button whose listener does nothing, plus a
     * cancel listener that dismisses it. Callers pass the result to changeDialog.
     */
    final AlertDialogFragment buildAlertDialogFragment(int titleId, String message) {
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setTitle(getString(titleId));
        alertDialogFragment.setMessage(message);
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.setPositiveButtonText(getString(R.string.done));
        alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
            @Override
            public void onClickDone() {

            }
        });
        alertDialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return alertDialogFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the stored time of the last pack check in milliseconds since the epoch. A value of 0
     * means no check has been recorded, and "-" is put into the format string. For example,
     * 86400000 is shown as the instant one day after the epoch, formatted in the device's default
     * time zone.
     */
    final void showLastUpdateTime() {
        String dateText;
        long time = Preferences.getLastPackUpdateTime();
        if (time == 0L) {
            dateText = String.format(getString(R.string.last_pack_update_check), "-");
        } else {
            // The pattern comes from a string resource, so the displayed layout can differ by
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.update_time_format));
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(Preferences.getLastPackUpdateTime());
            dateText = String.format(getString(R.string.last_pack_update_check), Util.formatDate(date.getTime(), dateFormat));
        }
        updateTextView.setText(dateText);
    }

    /**
     * Opens the pack detail screen for the given id with the flag set to true; a null id is only
     * logged and nothing is opened.
     */
    public static void updatePack(String updatePackId) {
        if (log.isDebugLoggable()) {
            log.d("updatePack(): update pack id is " + updatePackId);
        }
        if (updatePackId != null) {
            MtsUpdatePackDetailActivity.startMyActivity(updatePackId, true);
        }
    }

    /**
     * Starts this activity as the root of a new task. CLEAR_TASK together with NEW_TASK removes
     * any existing activities in that task before the launch, so Back does not return to earlier
     * screens. NEW_TASK also lets a Context that is not an Activity start it.
     */
    public static void startEnterpriseActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, EnterpriseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (log.isDebugLoggable()) {
            log.v("startEnterpriseActivity(): CallStartActivity", intent);
        }
        context.startActivity(intent);
    }

}
