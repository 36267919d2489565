package com.evdaro.ms.smf

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import org.json.JSONObject

/**
 * The in-process request processor: takes the requests CarrierServiceClient would send to the
 * carrier service app and answers them on its own thread through the message's replyTo, with the
 * request echoed in smf_original_request and the JSON answer in smf_response_body.
 */
class ServiceHandler private constructor(context: Context, thread: HandlerThread) : Handler(thread.looper) {

    private val appContext: Context = context.applicationContext

    override fun handleMessage(msg: Message) {
        val request = msg.data
        val body: JSONObject = try {
            process(msg.what, request)
        } catch (e: Exception) {
            error(ErrorResponse.Error.CODE_INTERNAL, e.toString())
        }
        val reply = Message.obtain()
        reply.data = Bundle().apply {
            putBundle(SmfContract.Responses.EXTRA_ORIGINAL_REQUEST, request)
            putString(SmfContract.Responses.EXTRA_RESPONSE_BODY, body.toString())
        }
        try {
            msg.replyTo?.send(reply)
        } catch (ignored: Exception) {
            // the caller is gone; its request times out
        }
    }

    private fun process(category: Int, request: Bundle): JSONObject =
        error(ErrorResponse.Error.CODE_NOT_SUPPORTED, "not_supported")

    private fun error(code: Int, message: String): JSONObject =
        JSONObject(ErrorResponse().addError(code, message).toString())

    companion object {
        @Volatile
        private var instance: ServiceHandler? = null

        @JvmStatic
        fun get(context: Context): ServiceHandler = instance ?: synchronized(this) {
            instance ?: ServiceHandler(context, HandlerThread("SmfServiceHandler").apply { start() })
                .also { instance = it }
        }
    }
}
