/*
 * A server-error variant of DialogNoNetwork that reuses its callBackMessenger, servicePack,
 * errorCode and button listeners. A default or CORE pack gets a title naming the carrier and a
 * Settings button. Any other pack, or no pack, gets a Retry button. setErrorCode builds the code
 * text that onCreateDialog appends to the message.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Messenger;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;

public class DialogServerError extends DialogNoNetwork {
    private static Logger log = Logger.getLogger(DialogServerError.class);

    public DialogServerError() {
        super();
        callBackMessenger = null;
        servicePack = null;
    }

    public DialogServerError(Messenger msgr, ServicePackMts pack) {
        super();
        this.callBackMessenger = msgr;
        this.servicePack = pack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // errorCode is appended as setErrorCode left it; if that was never called, the inherited
        // initial value is used.
        builder.setMessage(getResources().getString(R.string.download_failed_server_error_message) + errorCode);
        log.d("servicePack:" + servicePack);
        // A null servicePack, as after the no-argument constructor, takes the Retry branch.
        if (servicePack != null && (servicePack.isDefaultPack() || servicePack.getPackType() == ServicePack.PackType.CORE)) {
            builder.setTitle(String.format(getText(R.string.server_error_title).toString(), Util.getCarrier()));
            builder.setPositiveButton(R.string.settings, mSettings);
        } else {
            builder.setPositiveButton(R.string.retry, mRetryListener);
        }
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void setErrorCode(int ErrorCode, int errCd) {
        // Negative codes leave errorCode unchanged. For other codes, the extra code text is joined
        // to the decimal code before formatting into eh_pack_code, and it reads servicePack, so
        // the pack should be set first.
        if (ErrorCode >= 0) {
            errorCode = String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(ErrorCode)
                    + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-5, servicePack, errCd));
        }
    }


}
