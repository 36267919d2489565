/*
 * Fetches a device token and per-service descriptors from a provisioning web service,
 * authenticating the SIM through an EAP-AKA exchange carried in GET parameters. getToken and
 * getService build the request parameters, create a client for a host taken from Preferences, and
 * call performRequest. performRequest loops over prepareRequest with one shared RequestState until
 * no further round is needed. prepareRequest sends one GET, parses the body with
 * CharacteristicParser and stores any returned token. When the body carries an EAP-AKA challenge,
 * it uses extractEapPayload, the SIM and buildEapPayload to stage a response and cookies for the
 * next round. Tokens and fetched descriptors are cached in Preferences with their issue times and
 * validity.
 */
package com.evdaro.ms.smf.internal.auth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.app.Application
import com.evdaro.ms.smf.app.DegNotificationListener
import com.evdaro.ms.smf.internal.auth.EapAkaCrypto.EapAkaPacket
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.http.HttpResponse
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.Logger
import com.evdaro.ms.smf.internal.util.SimIdentity
import java.nio.ByteBuffer
import java.util.Arrays

/**
 * Only getToken and getService create instances, through the private constructor; serviceUrl is
 * the target of every request in one exchange.
 */
internal class DegServiceClient private constructor(
    private val context: Context,
    private val serviceUrl: String
) {

    /**
     * Runs prepareRequest repeatedly on one RequestState; a round may stage a follow-up EAP
     * response, or the server may answer 511 or 409, and each of these triggers another request.
     * Returns the parsed body only when the last response was successful, otherwise null.
     */
    private fun performRequest(params: Bundle?): CharacteristicParser? {
        var state = RequestState()
        state.url = serviceUrl
        state.params = params

        // Counts re-sends of any kind, shared by the EAP, 511 and 409 paths.
        var numRetries = 0
        var done = false
        while (!done) {
            prepareRequest(state)
            // prepareRequest leaves response null on any local failure (no IMSI, no network, bad
            // challenge), which ends the whole exchange.
            if (state.response == null) return null

            // The next pass sends retryParams, which carry EAP_PAYLD, so prepareRequest skips
            // adding token or IMSI parameters; retryHeaders carries the server's cookies.
            if (state.completed) {
                // Retry with the EAP response payload and cookies
                state.params = state.retryParams
                state.headers = state.retryHeaders
                state.response = null
                state.result = null
                state.retryParams = null
                state.retryHeaders = null
                state.completed = false
                numRetries += 1
            } else if (state.response?.statusCode == 511) {
                // Clear the stored token and retry
                val prefs = Preferences.get(context)
                // With the token cleared, the next prepareRequest sees no valid token and sends
                // IMSI_EAP, restarting full SIM authentication.
                prefs.token = ""
                prefs.setTokenTimes("", "")
                state.completed = false
                state.retryParams = null
                state.retryHeaders = null
                state.response = null
                state.result = null
                numRetries += 1
            } else if (state.response?.statusCode == 409) {
                // Retry without friendly_device_name
                state.params?.remove(DegServiceClient.FRIENDLY_NAME_KEY)
                state.completed = false
                state.retryParams = null
                state.retryHeaders = null
                state.response = null
                state.result = null
                numRetries += 1
            } else {
                done = true
            }

            // Trace: request 1 is sent, then retries raise numRetries to 1..6; after the sixth
            // request the count reaches 6 and the loop stops. At that point response was just
            // reset to null, so the method returns null.
            if (numRetries > MAX_RETRIES) break
        }

        val success = state.response?.isSuccessful ?: false
        if (state.response == null || !success) return null

        return state.result
    }

    /**
     * Builds and sends one GET from state, then fills state.response and state.result. When the
     * body holds an EAP-AKA challenge, it also sets completed, retryParams and retryHeaders for
     * the next request. An early return before execute leaves response as the caller reset it
     * (null), which performRequest treats as failure.
     */
    private fun prepareRequest(state: RequestState) {
        val prefs = Preferences.get(context)
        val parser = SimIdentity.get(context)
        val imsi = parser.imsi

        // Without an IMSI no NAI can be formed, so the request is not sent.
        if (imsi.isEmpty()) {
            state.response = null
            state.result = null
            return
        }

        val nai = "0" + imsi + "@nai.epc.mnc120.mcc310.3gppnetwork.org"
        val requestParams: Bundle = Bundle()

        val params = state.params
        if (params != null && !params.isEmpty) requestParams.putAll(params)

        // A follow-up EAP round already carries its credential in EAP_PAYLD, so identity
        // parameters are only added to first requests.
        if (!requestParams.containsKey(DegServiceClient.EAP_PAYLOAD_KEY)) {
            val token = prefs.token
            val tokenIssued = prefs.tokenIssued
            val tokenValidity = prefs.tokenExpires
            // Expiry check: issued 1,000,000 ms with validity 3600 s expires at 1,000,000 +
            // 3,600,000 = 4,600,000 ms; at or after that the token is treated as absent.
            if (token.isNullOrEmpty() ||
                System.currentTimeMillis() >= tokenIssued + (tokenValidity * 1000L)
            ) {
                // A missing or expired token sends the encoded NAI so the server starts an EAP-AKA
                // challenge; otherwise the Base64 NAI and stored token are sent together.
                val encodedNai = EapAkaCrypto.encodeImsi(nai)
                requestParams.putString(DegServiceClient.IMSI_EAP_KEY, encodedNai)
            } else {
                val naiBytes = nai.toByteArray()
                val base64Nai = Base64.encodeToString(naiBytes, Base64.NO_WRAP)
                requestParams.putString(DegServiceClient.IMSI_KEY, base64Nai)
                requestParams.putString(DegServiceClient.TOKEN_KEY, token)
            }
        }

        val url = state.url ?: return
        val request = HttpRequest(context, url)
        request.setMethod("GET")
        request.addParameters(requestParams)

        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return
        // When the active network has no capabilities (API 29+) or is not connected (older APIs),
        // the request is told to bypass its cache. On API 29+ with no active network at all,
        // nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activeNetwork = connMgr.activeNetwork ?: return
            if (connMgr.getNetworkCapabilities(activeNetwork) == null) {
                request.ignoreCache = true
            }
        } else {
            @Suppress("DEPRECATION")
            val activeInfo = connMgr.activeNetworkInfo
            if (activeInfo == null || !activeInfo.isConnected) {
                request.ignoreCache = true
            }
        }

        val headers = state.headers
        if (headers != null) {
            request.addHeaders(headers)
        }

        // The response is kept even when unsuccessful so performRequest can inspect its status
        // code for 511 or 409.
        state.response = request.execute()

        if (state.response == null) {
            state.result = null
            state.response = null
            return
        }

        val response = state.response
        if (response == null || !response.isSuccessful) {
            return
        }

        // result is set before parsing; a parse failure clears both result and response.
        val characteristicParser = CharacteristicParser(context)
        state.result = characteristicParser
        if (!characteristicParser.parse(state.response?.body)) {
            state.response = null
            state.result = null
            return
        }

        // Any token and validity in the body are saved before the challenge check, so the final
        // response of an EAP exchange refreshes the cached token.
        storeToken(characteristicParser)

        val eapChallenge = characteristicParser.getParm("EAP-AKA", null, "EAP-AKA Challenge")
        val eapHex = if (eapChallenge.isNullOrEmpty()) null else eapChallenge
        // No challenge means this response is final and completed stays false.
        if (eapHex == null) return

        // The challenge parameter is decoded as Base64 into raw EAP packet bytes.
        val eapBytes = Base64.decode(eapHex, Base64.NO_WRAP)
        HexUtil.dump(eapBytes)

        val eapPacket = EapAkaPacket.PARSER.parse(eapBytes)
        if (eapPacket == null) {
            state.response = null
            state.result = null
            return
        }

        // Passing true returns the RAND/AUTN blob as Base64; exceptions are logged and treated as
        // no challenge.
        val attrKey = try {
            extractEapPayload(eapPacket, true)
        } catch (e: Exception) {
            Logger.e(TAG, e)
            null
        }

        if (attrKey.isNullOrEmpty()) {
            state.response = null
            state.result = null
            return
        }

        // The Base64 form is passed to parser.readFile first; if that yields nothing, the hex form
        // from extractEapPayload(false) is tried.
        var rand = parser.readFile(attrKey)
        if (rand.isNullOrEmpty()) {
            val randKey = extractEapPayload(eapPacket, false)
            rand = randKey?.let { parser.readFile(it) }
        }

        // rand may be null here; buildEapPayload then returns null and the request fails.
        val eapPayloadBase64 = try {
            buildEapPayload(nai, eapPacket, rand)
        } catch (e: Exception) {
            Logger.e(TAG, e)
            null
        }

        if (eapPayloadBase64.isNullOrEmpty()) {
            state.response = null
            state.result = null
            return
        }

        // Prepare data for the follow-up request
        state.completed = true
        // The follow-up keeps every original parameter (such as terminal_id) and adds EAP_PAYLD.
        state.retryParams = Bundle()
        if (params != null && !params.isEmpty) {
            state.retryParams?.putAll(params)
        }
        state.retryParams?.putString(DegServiceClient.EAP_PAYLOAD_KEY, eapPayloadBase64)

        // Set-Cookie values from the challenge response are replayed as Cookie on the follow-up so
        // the server can tie the two requests together.
        val resp = state.response
        var cookies: List<String>? = null
        if (resp != null) {
            if (resp.headers.containsKey("Set-Cookie")) {
                cookies = resp.headers["Set-Cookie"]
            }
        }
        state.retryHeaders = HashMap()
        if (cookies != null) {
            state.retryHeaders?.put("Cookie", cookies)
        }
    }

    /**
     * Saves the token only when both token and validity are present, recording the current time as
     * its issue time.
     */
    private fun storeToken(parser: CharacteristicParser) {
        val token = parser.getParm("TOKEN", null, "token")
        val validity = parser.getParm("TOKEN", null, "validity")
        if (token.isNullOrEmpty() || validity.isNullOrEmpty()) return

        val prefs = Preferences.get(context)
        prefs.token = token
        prefs.setTokenTimes(System.currentTimeMillis().toString(), validity)
    }

    /**
     * Mutable state passed between performRequest and prepareRequest across retries. completed is
     * true only after prepareRequest staged an EAP response in retryParams and retryHeaders.
     */
    internal class RequestState {
        var url: String? = null
        var params: Bundle? = null
        var headers: HashMap<String, List<String>>? = null
        var response: HttpResponse? = null
        var result: CharacteristicParser? = null
        // Data for the follow-up request
        var completed: Boolean = false
        var retryParams: Bundle? = null
        var retryHeaders: HashMap<String, List<String>>? = null
    }

    companion object {
        /**
         * Upper bound on re-sends in one performRequest call.
         */
        private const val MAX_RETRIES = 5

        private const val SERVICE_NAME_KEY = "service_name"
        private const val SIP_USERNAME_KEY = "sip_username"
        private const val TERMINAL_ID_KEY = "terminal_id"
        private const val TERMINAL_MODEL_KEY = "terminal_model"
        private const val TERMINAL_VERSION_KEY = "terminal_version"
        private const val VERSION_KEY = "version"
        private const val FRIENDLY_NAME_KEY = "friendly_device_name"

        /**
         * Identity and authentication parameter names added by prepareRequest, as opposed to the
         * descriptor request parameters above.
         */
        private const val IMSI_KEY = "IMSI"
        private const val TOKEN_KEY = "token"
        private const val IMSI_EAP_KEY = "IMSI_EAP"
        private const val EAP_PAYLOAD_KEY = "EAP_PAYLD"
        /**
         * Used when a descriptor's VERS validity is missing: 23 × 3600 = 82,800 seconds.
         */
        private const val DEFAULT_VALIDITY_SECONDS = 23 * 3600L // 23 hrs
        private const val DEFAULT_SC_HOSTNAME = "https://provisioning.example/interface"
        private val TAG = "SMF_" + DegServiceClient::class.java.simpleName

        /**
         * Get a device-specific token.
         * @param context application context
         * @return token, or null on failure
         */
        fun getToken(context: Context): String? {
            // Returns the stored token without network traffic while issued + validity × 1000 is
            // still in the future.
            val prefs = Preferences.get(context)
            val prevToken = prefs.token
            val tokenValidity = prefs.tokenExpires
            val tokenIssued = prefs.tokenIssued

            if (!prevToken.isNullOrEmpty() && System.currentTimeMillis() < tokenIssued + (tokenValidity * 1000L)) {
                return prevToken
            }

            val parser = SimIdentity.get(context)

            // The IMEI is preferred, with the MEID as fallback; with neither, no request is made.
            var terminalId: String = if (!parser.imei.isEmpty()) parser.imei else parser.meid
            if (terminalId.isEmpty()) return null

            val serviceUrl = prefs.getAuHostname()
            val params: Bundle = Bundle()
            params.putString(DegServiceClient.TERMINAL_ID_KEY, terminalId)

            val client = DegServiceClient(context, serviceUrl)
            // performRequest saves any token through storeToken; the result is only checked for
            // null. The method then returns whatever prefs.token holds, which is only overwritten
            // when both token and validity came back.
            client.performRequest(params) ?: return null
            return prefs.token
        }

        /**
         * Get a DEG service descriptor. If it is cached locally
         * (app context), it will be returned. Otherwise, a network
         * transaction is started.
         * @param context application context
         * @param service the service
         * @param update true to ignore locally cached descriptor
         * @return descriptor, or null on failure
         */
        fun getService(context: Context, service: String, update: Boolean): CharacteristicParser? {
            // Returns a descriptor from the Preferences cache when it is still valid for the same
            // SIM; otherwise requests a fresh one and caches it.
            if (service.isEmpty()) return null

            val prefs = Preferences.get(context)
            val parser = SimIdentity.get(context)
            val characteristicParser = CharacteristicParser(context)
            val newImsi = parser.imsi
            val newMdn = parser.phoneNumber

            // A cached descriptor is reused only if update is false and the IMSI and MDN are
            // non-empty and equal to those saved. The descriptor must also parse and have an AppID
            // matching service.
            val fetched = prefs.readString("deg", "deg_service_response_$service")
            var version: String? = null
            if (!fetched.isEmpty() && !update) {
                val savedImsi = prefs.readString("deg", "deg_imsi")
                val savedMdn = prefs.readString("deg", "deg_mdn")

                if (newImsi.isNotEmpty() && newImsi == savedImsi && newMdn.isNotEmpty() && newMdn == savedMdn &&
                    characteristicParser.parse(fetched)
                ) {
                    val appId = characteristicParser.getParm("APPLICATION", service, "AppID")
                    val validity: String?
                    if (appId == service) {
                        validity = characteristicParser.getParm("VERS", null, "validity")
                        version = characteristicParser.getParm("VERS", null, "version")
                        try {
                            // With empty validity the lifetime is 82,800 s, so a descriptor issued
                            // at time T is reused until T + 82,800,000 ms. A non-numeric validity
                            // is logged and falls through to a network fetch.
                            val expires = if (validity.isNullOrEmpty()) DEFAULT_VALIDITY_SECONDS else validity.toLong()
                            val issued = prefs.getServiceIssued(service)
                            if (System.currentTimeMillis() < issued + (expires * 1000L)) {
                                return characteristicParser
                            }
                        } catch (e: NumberFormatException) {
                            Logger.e(TAG, e)
                        }
                    }
                }
            }

            // Fetching needs both a SIP username (IMPI) and a terminal id; if either is empty the
            // method returns null.
            val sipUsername = parser.impi
            var terminalId = if (!parser.imei.isEmpty()) parser.imei else parser.meid
            if (sipUsername.isNotEmpty() && terminalId.isNotEmpty()) {
                val currentMdn = parser.phoneNumber
                // No descriptor is requested without an MDN or when it begins with six zeros.
                if (currentMdn.isEmpty() || currentMdn.startsWith("000000")) return null

                val params: Bundle = Bundle()
                params.putString(SERVICE_NAME_KEY, service)
                params.putString(SIP_USERNAME_KEY, sipUsername)
                params.putString(TERMINAL_ID_KEY, terminalId)
                // version is only set when the cached descriptor matched its AppID; otherwise "0"
                // is sent.
                params.putString(VERSION_KEY, if (version.isNullOrEmpty()) "0" else version)
                // Model and release strings are cut to 10 characters; a 14-character model keeps
                // its first 10.
                params.putString(
                    TERMINAL_MODEL_KEY,
                    if (android.os.Build.MODEL.length > 10)
                        android.os.Build.MODEL.substring(0, 10)
                    else
                        android.os.Build.MODEL
                )
                params.putString(
                    TERMINAL_VERSION_KEY,
                    if (android.os.Build.VERSION.RELEASE.length > 10)
                        android.os.Build.VERSION.RELEASE.substring(0, 10)
                    else
                        android.os.Build.VERSION.RELEASE
                )

                // Any failure reading the adapter name is ignored, so the request goes out without
                // friendly_device_name.
                try {
                    @Suppress("DEPRECATION")
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter != null) {
                        val friendlyName = adapter.name
                        if (!friendlyName.isNullOrEmpty()) {
                            params.putString(FRIENDLY_NAME_KEY, friendlyName)
                        }
                    }
                } catch (e: Exception) {
                    // The device name is optional
                }

                val scHostname = prefs.readString("deg", "deg_sc_hostname")
                val degServiceUrl =
                    if (scHostname.isEmpty()) DEFAULT_SC_HOSTNAME else scHostname
                val client = DegServiceClient(context, degServiceUrl)
                val result = client.performRequest(params) ?: return null

                // Saving IMSI and MDN ties the cache to this SIM and number for the next check.
                prefs.writeString("deg", "deg_imsi", newImsi)
                prefs.writeString("deg", "deg_mdn", newMdn)
                // The string cached is what HexUtil.decrypt returns for result.appContext and
                // result.token. An empty result clears the issue time so it is not taken as fresh.
                val descriptorStr = HexUtil.decrypt(result.appContext, result.token)
                prefs.writeString("deg", "deg_service_response_$service", descriptorStr)
                if (descriptorStr.isEmpty()) {
                    prefs.writeString("deg", "deg_service_issued_$service", "")
                } else {
                    prefs.writeString(
                        "deg",
                        "deg_service_issued_$service",
                        System.currentTimeMillis().toString()
                    )
                }

                // Only when the application is this package's Application and provides a
                // DegNotificationListener is it told the service, issue time and validity. A
                // non-numeric validity falls back to the default.
                val app = context.applicationContext
                if (app is Application) {
                    val listener = app.getSystemService("smf_deg_provider") as DegNotificationListener?
                    if (listener != null) {
                        var validity: Long = 0
                        try {
                            val valStr = result.getParm("VERS", null, "validity")
                            validity = if (valStr.isNullOrEmpty()) DEFAULT_VALIDITY_SECONDS else valStr.toLong()
                        } catch (e: NumberFormatException) {
                            validity = DEFAULT_VALIDITY_SECONDS
                        }
                        val issued = prefs.getServiceIssued(service)
                        listener.onNewConfiguration(service, issued, validity)
                    }
                }

                return result
            }
            return null
        }

        /**
         * @param nai      network access identifier
         * @param eapPacket the EAP request packet
         * @param rand     SIM authentication response (Base64)
         * @return EAP payload (Base64)
         */
        internal fun buildEapPayload(nai: String, eapPacket: EapAkaPacket, rand: String?): String? {
            // Returns null when nai or rand is empty or rand decodes to no bytes. The first
            // decoded byte picks the packet: 0xDB builds the challenge response, 0xDC the
            // synchronization failure, and anything else a client error.
            if (nai.isEmpty() || rand.isNullOrEmpty()) return null
            val randomValue = Base64.decode(rand, Base64.NO_WRAP)

            if (randomValue.isEmpty()) return null

            HexUtil.dump(randomValue)

            if (randomValue[0] == 0xDB.toByte()) {

                if (randomValue.size < 2) return null
                // Layout: byte 1 is the data length and bytes 2..length+1 are copied into K; a
                // shorter array returns null.
                var kLength = randomValue[1].toInt()
                if (randomValue.size < kLength + 2) return null
                var K = Arrays.copyOfRange(randomValue, 2, kLength + 2)

                // K is zero-padded to a multiple of 4 bytes: a 6-byte K gets pad 2, becoming 8
                // bytes, while kLength becomes 8.
                val pad = (4 - K.size % 4) % 4
                if (pad > 0) {
                    val array = ByteArray(K.size + pad)
                    System.arraycopy(K, 0, array, 0, K.size)
                    var j = K.size
                    while (j < array.size) {
                        array[j] = 0
                        j++
                    }
                    K = array
                    kLength += pad
                }

                // The MAC key comes from EapAkaCrypto.deriveKey given the NAI and the full decoded
                // SIM response; null aborts.
                val DK = EapAkaCrypto.deriveKey(nai, randomValue)
                if (DK == null) return null

                // 8 header bytes, 4 bytes of AT_RES header, K, then 20 bytes of AT_MAC make K +
                // 32. With 8-byte K: 40 bytes, AT_RES length (8+4)/4 = 3 words, RES 64 bits. For
                // the padded 6-byte case, the bit count is (8-2)×8 = 48.
                val pkgLength = kLength + 4 + 28
                val wrapper = ByteBuffer.allocate(pkgLength)

                // EAP header: code (Response), identifier, length, type (EAP-AKA),
                //     subtype (AKA-Challenge), reserved
                wrapper
                    .put(2.toByte())
                    .put(eapPacket.eapHeader.identifier.toByte())
                    .putShort(pkgLength.toShort())
                    .put(23.toByte())
                    .put(1.toByte())
                    .putShort(0.toShort())

                // AT_RES: type, length in 4-byte words, RES length in bits, RES
                wrapper
                    .put(3.toByte())
                    .put(((K.size + 4) / 4).toByte())
                    .putShort(((K.size - pad) * 8).toShort())
                    .put(K)

                // AT_MAC with a zeroed MAC as input for the MAC computation
                val zeroArray = ByteArray(16)
                zeroArray.fill(0x00)
                wrapper
                    .put(11.toByte())
                    .put(5.toByte())
                    .putShort(0.toShort())
                    .put(zeroArray)

                val wrapperArray = wrapper.array()
                // HMAC-SHA1 runs over the whole packet with the MAC field zeroed; its first 16
                // bytes become the MAC.
                val computedMac = HexUtil.hmac("HmacSHA1", DK, wrapperArray)

                val truncatedMac = computedMac.copyOfRange(0, 16)

                // Same packet with the computed MAC filled in
                val output = ByteBuffer.allocate(pkgLength)
                // Rebuilt field by field with the same values, so only the 16 MAC bytes differ
                // from wrapper.
                output
                    .put(2.toByte())
                    .put(eapPacket.eapHeader.identifier.toByte())
                    .putShort(pkgLength.toShort())
                    .put(23.toByte())
                    .put(1.toByte())
                    .putShort(0.toShort())
                output
                    .put(3.toByte())
                    .put(((K.size + 4) / 4).toByte())
                    .putShort(((K.size - pad) * 8).toShort())
                    .put(K)
                output
                    .put(11.toByte())
                    .put(5.toByte())
                    .putShort(0.toShort())
                    .put(truncatedMac)

                EapAkaPacket.PARSER.parse(output.array())
                return Base64.encodeToString(output.array(), Base64.NO_WRAP)
            }

            if (randomValue[0] == 0xDC.toByte()) {

                // Synchronization failure response carrying the SIM data

                if (randomValue.size < 2) return null
                // Same length-prefixed layout as above; with 14 data bytes the packet is 14 + 2 +
                // 8 = 24 bytes. It consists of an 8-byte header with subtype 4, then attribute
                // type 4 with length value 4 and the data.
                val dataLength = randomValue[1].toInt()
                if (randomValue.size < dataLength + 2) return null
                val data = Arrays.copyOfRange(randomValue, 2, dataLength + 2)
                val pkgLength = data.size + 2 + 8
                val wrapper = ByteBuffer.allocate(pkgLength)

                wrapper
                    .put(2.toByte())
                    .put(eapPacket.eapHeader.identifier.toByte())
                    .putShort(pkgLength.toShort())
                    .put(23.toByte())
                    .put(4.toByte())
                    .putShort(0.toShort())
                wrapper
                    .put(4.toByte())
                    .put(4.toByte())
                    .put(data)

                return Base64.encodeToString(wrapper.array(), Base64.NO_WRAP)
            }

            // Client error response with error code 0

            val wrapper = ByteBuffer.allocate(12)

            // A fixed 12-byte packet: 8-byte header with subtype 14, then one 4-byte attribute of
            // type 22 whose code field is 0.
            wrapper
                .put(2.toByte())
                .put(eapPacket.eapHeader.identifier.toByte())
                .putShort(12.toShort())
                .put(23.toByte())
                .put(14.toByte())
                .putShort(0.toShort())
            wrapper
                .put(22.toByte())
                .put(1.toByte())
                .putShort(0.toShort())

            val result = wrapper.array()
            return Base64.encodeToString(result, Base64.NO_WRAP)
        }

        /**
         * @param packet the EAP packet
         * @param key true to return the RAND/AUTN data as Base64, false as hex
         * @return the length-prefixed RAND and AUTN values, or null if the
         * packet is not an EAP-AKA challenge
         */
        internal fun extractEapPayload(packet: EapAkaPacket, key: Boolean): String? {
            // Only a request (code 1) of type 23 with subtype 1 is accepted; anything else, or a
            // missing attribute 1 or 2, gives null.
            if (packet.eapHeader.code != 1 || packet.eapHeader.type != 23) return null
            val subType = packet.akaHeader?.subtype
            if (subType != 1) return null

            val attributes = packet.attributes
            val rand = attributes.get(1, null)
            if (rand == null) return null
            // Each attribute's value is its data after the first two bytes, up to dataLength.
            val rand_bytes = rand.data.copyOfRange(2, rand.dataLength)
            HexUtil.dump(rand_bytes)
            val autn = attributes.get(2)
            if (autn == null) return null
            val autn_bytes = autn.data.copyOfRange(2, autn.dataLength)
            HexUtil.dump(autn_bytes)

            // Output is length byte, RAND, length byte, AUTN: two 16-byte values give 0x10, 16
            // bytes, 0x10, 16 bytes, 34 bytes in all.
            val output = ByteBuffer.allocate(rand_bytes.size + autn_bytes.size + 2)
            output
                .put(rand_bytes.size.toByte())
                .put(rand_bytes)
                .put(autn_bytes.size.toByte())
                .put(autn_bytes)

            val key_bytes = output.array()
            // prepareRequest tries the Base64 form first and the hex form as its fallback.
            if (key) {
                return Base64.encodeToString(key_bytes, Base64.NO_WRAP)
            }
            return HexUtil.dump(key_bytes)
        }
    }
}
