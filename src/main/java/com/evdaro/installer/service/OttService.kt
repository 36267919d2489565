/*
 * Exposes a Messenger to bound clients and checks each incoming message by the sender's uid. For a
 * valid sender, it reads a response map and a revert flag from the message. It then replies
 * isValid true and broadcasts those values, with the uid, to a single package. For any other
 * sender, it only replies isValid false.
 */
package com.evdaro.installer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import java.util.HashMap

class OttService : Service() {

    /**
     * Each bind creates a new Messenger and handler; the no-argument Handler constructor ties the
     * handler to the looper of the thread calling onBind.
     */
    override fun onBind(intent: Intent?): IBinder? = Messenger(IncomingHandler(this)).binder

    class IncomingHandler(private val context: Context) : Handler() {

        override fun handleMessage(msg: Message) {

            // sendingUid is the uid of the sending process, and it is the only identity the
            // handler checks.
            val packageUID = msg.sendingUid
            val isKeyExist = PackageUtils.isFeatureEnabled(packageUID, context)
            Logger.logDebug("OttService", "Packages ID : $packageUID")
            if (isKeyExist) {
                Logger.logInfo("OttService", "BroadcastKey is valid")
                // Response map sent by the client, empty when missing
                var response =
                    msg.data.getSerializable("responseList")
                // A missing map becomes an empty HashMap, so the broadcast always carries a
                // response extra.
                response = response ?: HashMap<String, Int>()
                // getBoolean yields false when the key is absent.
                val isRevert = msg.data.getBoolean("isDeviceRevert")

                // Pass the response on to MCM
                try {
                    val intent =
                        Intent("com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS").apply {
                            putExtra("key1", packageUID)
                            putExtra("isRevert", isRevert)
                            putExtra("response", response)
                            // setPackage restricts delivery of this broadcast to receivers in that
                            // one package.
                            setPackage("com.evdaro.w.installer")
                        }
                    // The valid reply goes out before the broadcast, so the client has been told
                    // it is valid even if sendBroadcast then throws.
                    sendValidationReply(msg, isKeyExist)
                    context.sendBroadcast(intent)
                } catch (ex: Exception) {
                    Logger.logError("OttService", "Error while triggering MCM", ex)
                }


            } else {
                Logger.logInfo("OttService", "BroadcastKey is invalid")
                sendValidationReply(msg, isKeyExist)
            }
        }

        /**
         * Replies with what code 4 and an isValid flag; a message with no replyTo gets no reply,
         * and a RemoteException is only printed.
         */
        private fun sendValidationReply(message: Message, isValid: Boolean = true) {
            val msgResponse = Message.obtain(null, 4)
            val extras = Bundle()
            extras.putBoolean("isValid", isValid)
            msgResponse.data = extras
            try {
                message.replyTo?.send(msgResponse)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.logDebug("OttService", "onDestroy  " + Binder.getCallingUid())
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.logDebug("OttService", "onUnBind " + Binder.getCallingUid())
        return super.onUnbind(intent)
    }
}
