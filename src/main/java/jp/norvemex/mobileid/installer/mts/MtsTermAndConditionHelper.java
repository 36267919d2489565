/*
 * Asks the MTS client for a pack's terms and conditions and passes the outcome to a client
 * Messenger. connect builds a listener that holds the messenger and context, then hands it to
 * MTSClient.getTandCs. Of the listener's callbacks, only onTandCs sends anything; it sends a
 * completion message carrying the returned text, or an error message carrying default text. Both
 * messages put the text under the "extraPackTandC" key and leave "extraGeneralTandC" as an empty
 * string.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.TermsAndConditions;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class MtsTermAndConditionHelper {

    private static Logger log = Logger.getLogger(MtsTermAndConditionHelper.class);

    /**
     * Created once in the constructor and reused by every connect call.
     */
    private final MTSClient client;
    private final Context context;
    private final Messenger mClientMessenger;

    public MtsTermAndConditionHelper(Context context, Messenger clientMessenger) {
        log.d("MtsTermAndConditionHelper() construct");
        this.context = context;
        this.mClientMessenger = clientMessenger;
        client = new MTSClient(context);
    }

    /**
     * Each call makes a fresh listener. An exception thrown while starting the request is only
     * logged, so in that case the messenger gets no message.
     */
    public void connect(String packId, long catId) {
        log.d("connect()");
        try {
            TermAndConditionCallbacksListener mtsCallbackListener = new TermAndConditionCallbacksListener(mClientMessenger, context);
            client.getTandCs(packId, catId, mtsCallbackListener);
        } catch (Exception e) {
            log.w("onConnected()", e);
        }
    }

    private void unRegisterCallback(TermAndConditionCallbacksListener callbacksListener) {
    }


    /**
     * Implements every DiscoveryCallbacks method, but the ones other than onTandCs only log or do
     * nothing.
     */
    class TermAndConditionCallbacksListener implements DiscoveryClient.DiscoveryCallbacks {

        Messenger mClientMessenger;
        Context context;

        public TermAndConditionCallbacksListener(Messenger clientMessenger, Context context) {
            this.mClientMessenger = clientMessenger;
            this.context = context;
        }

        @Override
        public void onPayload(String payload, long catId, ErrorInfo getError) {
            log.d("onPayload() payload:" + payload);
        }

        @Override
        public void onPackByID(String payload, long catId, ErrorInfo getError) {
        }

        @Override
        public void onCategories(String categories, ErrorInfo getError) {
            log.d("onCategories() categories:" + categories);
        }

        @Override
        public void onBundlesForCategory(String bundles, long catId, int numBundles, ErrorInfo getError) {
            log.d("onBundlesForCategory() catId:" + catId + " bundles:" + bundles);
        }

        @Override
        public void onMtsPackSearch(String catId, ErrorInfo getError) {
            log.d("onMtsPackSearch() catId:" + catId);
        }

        @Override
        public void onTandCs(String generalTandCs, long packCategoryID, ErrorInfo getError) {
            log.d("onTandCs() id:" + packCategoryID);

            // On error the client still gets text to show: the T_and_C_default string resource
            // wrapped as <tc><b>...</b></tc>, sent as WHAT_MESSAGE_T_C_ERROR.
            if (getError != null) {
                log.d("onTandCs() getError:" + MtsDataServerManager.getErrorMessage(getError.getErrorCode()));
                final String defaultMessage = "<tc><b>" + context.getString(R.string.T_and_C_default) + "</b></tc>";
                sendMessage(TermsAndConditions.WHAT_MESSAGE_T_C_ERROR, "", defaultMessage);
                unRegisterCallback(this);
                return;
            }

            try {
                // The returned text goes into the pack slot and the general slot stays empty,
                // matching the error path.
                sendMessage(TermsAndConditions.WHAT_MESSAGE_T_C_COMPLETE, "", generalTandCs);
                if (log.isVerboseLoggable()) log.v("onTandCs(): " + generalTandCs);
            } catch (Exception e) {
                log.w("onBundlesForCategory()", e);
            }
            unRegisterCallback(this);
        }


        /**
         * Packs both texts into a Bundle under fixed keys. If the messenger is null the message is
         * dropped, and a RemoteException from send is logged, not rethrown.
         */
        private void sendMessage(int what, String generalTandC, String packTandC) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("extraGeneralTandC", generalTandC);
            data.putString("extraPackTandC", packTandC);
            msg.setData(data);
            msg.what = what;
            if (mClientMessenger != null) {
                try {
                    log.v("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                } catch (RemoteException e) {
                    log.w("onPostExecute error", e);
                }
            }
        }
    }

}
