/*
 * Resolves SIM group identifiers (gid1, gid2) and a carrier label for the device. It reads locally
 * parsed SIM identity data first. When the platform client API level allows, it falls back to
 * numbered local service queries whose Bundle may carry a serialized OAuth token. Each overload
 * taking a client id and secret gets a token through retrieveToken, and retries once with
 * refreshToken if the token-based lookup throws RecoverableAuthException. The OMA-DM methods run
 * only for the package reported as the SMF client. One lazily created instance is shared through
 * the companion.
 */
package com.evdaro.ms.smf.telecom

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.CarrierServiceClient
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.internal.util.SimIdentity
import com.evdaro.ms.smf.internal.util.SmfPackageChecker
import com.evdaro.ms.smf.internal.util.DeviceServices
import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * Implementation of {@Link TelecomManager}
 */
class TelecomManagerImpl private constructor(
    val context: Context,
) : BaseManager(context.applicationContext), TelecomManager {
    private val connector: CarrierServiceClient = CarrierServiceClient.getInstance(context.applicationContext)
    private val services: SprintServices = SprintServices.get(context.applicationContext)

    override fun getGid1(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            // If retrieveToken yields null, the method returns null at once without attempting a
            // refresh.
            token = retrieveToken(clientId, clientSecret) ?: return null
            return getGid1(token)
        } catch (e: RecoverableAuthException) {
            // initial attempt not authorized, try token refresh
        }
        try {
            // If retrieveToken itself threw, token is still null here, so no refresh happens and
            // the method returns null. Only a failure inside the token-based lookup leads to a
            // refresh.
            val refreshed = token?.let { refreshToken(it) }
            if (refreshed != null) {
                return getGid1(refreshed)
            }
        } catch (e: RecoverableAuthException) {
            // failed, give up.
        }
        return null
    }

    override fun getGid1(token: OAuthToken?): String? {
        val extras = Bundle()
        // Without a token the extras stay empty, but the service query below is still made.
        token?.let { extras.putString("smf_oauth_token", it.toJsonString()) }
        // Reads the client's context rather than the constructor parameter.
        val context = connector.context
        val identity = SimIdentity.PARSER.getInstance(context)

        // Check for gid1 first
        val gid1 = identity.gid1
        // A non-empty SIM value wins. An empty string falls through to the platform query.
        if (gid1.isNotEmpty()) {
            return gid1
        }

        // use platform services if available to retrieve gid1
        if (services.clientApiLevel >= 2) {
            // Query 6 is made only at client API level 2 or higher. A null result ends the lookup
            // with null.
            val result = services.local(6, extras) ?: return null

            // A result lacking the key falls through to null.
            if (result.has("gid1")) {
                return result.optString("gid1")
            }
        }
        // give up
        return null
    }

    override fun getGid2(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret) ?: return null
            return getGid2(token)
        } catch (e: RecoverableAuthException) {
            // initial attempt not authorized, try token refresh
        }
        try {
            val refreshed = token?.let { refreshToken(it) }
            if (refreshed != null) {
                return getGid2(refreshed)
            }
        } catch (e: RecoverableAuthException) {
            // failed, give up.
        }
        return null
    }

    /**
     * Mirrors the token-based getGid1 lookup, using query 7 and the key "gid2".
     */
    override fun getGid2(token: OAuthToken?): String? {
        val extras = Bundle()
        token?.let { extras.putString("smf_oauth_token", it.toJsonString()) }
        val context = connector.context
        val identity = SimIdentity.PARSER.getInstance(context)

        // Check for gid2 first
        val gid2 = identity.getGid2()
        if (gid2.isNotEmpty()) {
            return gid2
        }

        // use platform services if available to retrieve gid2
        if (services.clientApiLevel >= 2) {
            val result = services.local(7, extras) ?: return null

            if (result.has("gid2")) {
                return result.optString("gid2")
            }
        }
        // give up
        return null
    }

    @Deprecated("Carrier ID is only supported on OMA devices. Use getGid1 to determine the carrier.")
    override fun getCarrierId(clientId: String, clientSecret: String): String? {
        var token: OAuthToken? = null
        try {
            token = retrieveToken(clientId, clientSecret) ?: return null
            return getCarrierId(token)
        } catch (e: RecoverableAuthException) {
            // initial attempt not authorized, try token refresh
        }
        try {
            // As in getGid1, a refresh is possible only when a token was obtained before the
            // exception.
            val refreshed = if (token != null) refreshToken(token) else null
            if (refreshed != null) {
                return getCarrierId(refreshed)
            }
        } catch (e: RecoverableAuthException) {
            // failed
        }
        return null
    }

    @Deprecated("Carrier ID is only supported on OMA devices. Use getGid1 to determine the carrier.")
    override fun getCarrierId(token: OAuthToken?): String? {
        // Checks run in a fixed order, and the first hit wins: SIM gid1 prefix, IMSI prefix,
        // stored carrier id, then, at API level 4 or higher, service gid1, network operator and
        // service query 8.
        val extras = Bundle()
        token?.let { extras.putString("smf_oauth_token", it.toJsonString()) }
        val context = connector.context
        val identity = SimIdentity.PARSER.getInstance(context)

        // Check for gid1
        val gid1 = identity.gid1

        if (gid1?.isNotEmpty() == true) {
            // This test runs before any uppercasing, so a gid1 starting with lowercase "a" is not
            // WHOLESALE.
            if (gid1.startsWith("A")) {
                return "WHOLESALE"
            }

            // Only values longer than 6 characters are cut and uppercased, e.g. "000001ffff"
            // becomes "000001". Shorter ones are compared as they are, so "1a53" matches no entry.
            val prefix = if (gid1.length > 6) {
                gid1.substring(0, 6).uppercase()
            } else {
                gid1
            }

            // Assign carrier based on gid1 prefix; no match falls through to the next checks. The
            // four-character entries match the first four characters, e.g. "544DFFFF" is TMOBILE.
            when (prefix) {
                "000001" -> return "SPRINT"
                "000002" -> return "BOOST"
                "000006" -> return "823"
                "000004" -> return "SPRPRE"
                "000003" -> return "VIRGIN"
            }
            // For a prefix shorter than four characters, take returns it whole, so it can match
            // none of these entries.
            when (prefix.take(4)) {
                "6230" -> return "BOOST"
                "1A53" -> return "823"
                "544D" -> return "TMOBILE"
            }
        }

        // check the imsi for the TMOBILE prefix
        val imsi = identity.imsi
        // An IMSI beginning "310260" maps to TMOBILE, even when no gid1 is present.
        if (imsi.isNotEmpty() && imsi.startsWith("310260")) {
            return "TMOBILE"
        }

        // check the stored carrier id
        val carrierId = identity.carrierId
        // A stored carrier id is returned unchanged.
        if (carrierId.isNotEmpty()) {
            return carrierId
        }

        // use platform services if available to retrieve carrierId
        if (services.clientApiLevel >= 4) {
            // This reuses query 6, the gid1 query, but only at API level 4 or higher.
            val result = services.local(6, extras)
                ?: return null

            val topLevel = result.optString("gid1")

            if (topLevel.startsWith("A")) {
                return "WHOLESALE"
            }

            val prefix = if (topLevel.length > 6) {
                topLevel.substring(0, 6).uppercase()
            } else {
                topLevel
            }

            // Here a four-character entry matches only a gid1 of exactly four characters. For
            // example, "544DFFFF" is cut to "544DFF" and matches nothing, unlike the take(4) check
            // above.
            when (prefix) {
                "000001" -> return "SPRINT"
                "000002", "6230" -> return "BOOST"
                "1A53", "000006" -> return "823"
                "000004" -> return "SPRPRE"
                "544D" -> return "TMOBILE"
                "000003" -> return "VIRGIN"
            }

            // Uses the constructor's context, which get supplies as the application context.
            val tm = this.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (tm?.getNetworkOperator() == "310260") {
                return "TMOBILE"
            }

            // query the platform carrier id
            val carrierResult = services.local(8, extras) ?: return null
            // Query 8 returns the platform carrier id. A null result ends the lookup with null.
            if (carrierResult.has("carrierId")) {
                carrierResult.toString()
                val carrierIdField = carrierResult.optString("carrierId")

                // An empty carrierId field falls through to the final null.
                if (carrierIdField.isNotEmpty()) {
                    return carrierIdField
                }
            }
        }
        // give up
        return null
    }

    override fun hasOmadm(): Boolean {
        val context = connector.context
        val clientId = SmfPackageChecker.getSmfPackageName(context)
        // Throws unless the reported SMF package name is non-empty and equals this app's package
        // name.
        if (clientId.isNullOrEmpty() || clientId != context.packageName) {
            throw SecurityException("Must be SMF client")
        }

        return DeviceServices.isOmadmAvailable(context);
    }

    override fun startHfa(): Boolean {
        val context = connector.context
        val clientId = SmfPackageChecker.getSmfPackageName(context)
        if (clientId.isNullOrEmpty() || clientId != context.packageName) {
            throw SecurityException("Must be SMF client")
        }

        // Behind the same package gate, starts the HFA run on a DeviceServices instance and
        // returns its result.
        return DeviceServices.getOrCreate(context).startOmadmHfa()
    }

    companion object {
        @Volatile
        private var sInstance: TelecomManagerImpl? = null

        fun get(context: Context): TelecomManagerImpl {
            // Double-checked locking, paired with @Volatile on sInstance, lets concurrent first
            // calls create only one instance. Once it exists, later context arguments are ignored.
            return sInstance ?: synchronized(this) {
                // Passing applicationContext means the cached instance holds the application
                // context, not the caller's context.
                sInstance ?: TelecomManagerImpl(context.applicationContext).also {
                    sInstance = it
                }
            }
        }
    }
}
