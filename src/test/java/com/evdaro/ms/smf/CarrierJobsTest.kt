package com.evdaro.ms.smf

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.telephony.TelephonyManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evdaro.ms.smf.account.AccountManager
import com.evdaro.ms.smf.activities.VowifiEnablement
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.internal.util.RateLimiter
import com.evdaro.ms.smf.oauth.OAuthTokenStore
import com.evdaro.ms.smf.stub.CarrierApiStubServer
import com.evdaro.ms.smf.stub.SoftwareKeyStoreProvider
import com.evdaro.ms.smf.subscriber.CarrierBillingManager
import com.evdaro.ms.smf.subscriber.EligibilityInfoImpl
import com.evdaro.ms.smf.subscriber.EligibilityRequest
import com.evdaro.ms.smf.subscriber.ProductInfo
import com.evdaro.ms.smf.subscriber.SubscriberContentManager
import com.evdaro.ms.smf.subscriber.SubscriberManager
import com.evdaro.ms.smf.subscriber.SwapValidationResult
import com.evdaro.ms.smf.subscriber.SwapValidationResultImpl
import com.evdaro.ms.smf.subscriber.VendorInfo
import com.evdaro.ms.smf.telecom.TelecomManager
import com.evdaro.ms.smf.usage.UsageManager
import com.evdaro.ms.smf.usage.UsageStatsInfo
import java.security.Security
import java.util.Properties
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's SMF calls, made through the library's public API as PsiSocChecker, SimSocTask and
 * DeviceProvisioner make them, reach the stand-in carrier API server through ServiceHandler.
 */
@RunWith(RobolectricTestRunner::class)
class CarrierJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: CarrierApiStubServer
    private val config = Properties().apply {
        putAll(mapOf("client_id" to "cid", "client_secret" to "secret", "username" to "user", "password" to "pw",
            "mdn" to "5550100", "xp" to "1", "socs" to "PSI90:TRNZ_WZRD_90D,VMAIL:voice", "scope" to "access_deg_info",
            "ttl" to "5", "rate" to "4,600000,1"))
    }
    /** The library's singletons keep the context of the test that first made them: set up that one too. */
    private val lib get() = CarrierServiceClient.getInstance(app).context
    private val services get() = OAuthServices(app).setClientId("cid").setClientSecret("secret")

    @Before
    fun setUp() {
        val inline = Executor { it.run() }
        val work = Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, work, WorkManagerTaskExecutor(inline), true))
        if (Security.getProvider(SoftwareKeyStoreProvider.NAME) == null) Security.addProvider(SoftwareKeyStoreProvider())
        val sprint = SprintServices.get(app).let { s -> s.javaClass.getDeclaredField("appContext").apply { isAccessible = true }.get(s) as Context }
        // a whitelisted network operator
        listOf(app, lib, sprint).forEach { shadowOf(it.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310120") }
        resetLimits()
        OAuthTokenStore.get(app).run { listOf("client_credentials", "password").forEach { g -> getAccessTokenForGrant(g)?.let { removeAccessToken(it) } } }
        server = CarrierApiStubServer(config)
        listOf(app, lib).forEach { Preferences.get(it).writeString("smf", "server_url", server.url()) }
    }

    /** Lockout, cache and rate limit live in the library's singletons: start and leave them clear. */
    private fun resetLimits() {
        PublicPreferences.get(app).apply { clearLockout(); clearCache(); setRateLimiting(false) }
        RateLimiter.storeConfig(app, null)
    }

    @After
    fun tearDown() {
        server.stop()
        resetLimits()
    }

    @Test
    fun tokensAreIssuedStoredRefreshedAndRevoked() {
        val store = OAuthTokenStore.get(app)
        val client = services.requestClientCredentialsToken()!!
        assertEquals(client.tokenKey, store.getAccessTokenForGrant("client_credentials")!!.tokenKey)

        val owner = services.requestResourceOwnerToken("user", "pw")!!
        val refreshed = services.refreshAccessToken(owner)!!
        assertNotEquals(owner.tokenKey, refreshed.tokenKey)
        assertEquals(refreshed.tokenKey, store.getAccessTokenForGrant("password")!!.tokenKey)

        assertTrue(services.revokeAccessToken(refreshed))
        assertNull(store.getAccessTokenForGrant("password"))
        assertThrows(RecoverableAuthException::class.java) { SubscriberManager.get(app).getCurrentOptions(refreshed, false) }
    }

    @Test
    fun repeatedBadLoginsLockTheClientOut() {
        val bad = OAuthServices(app).setClientId("cid").setClientSecret("wrong")
        repeat(3) { assertThrows(GenericErrorException::class.java) { bad.requestClientCredentialsToken() } }
        assertTrue(PublicPreferences.get(app).unlockTime!!.after(java.util.Date()))
        val seen = server.requests.size
        assertThrows(GenericErrorException::class.java) { services.requestClientCredentialsToken() }
        assertEquals(seen, server.requests.size)
    }

    @Test
    fun subscriberQueriesAreCachedThenRateLimited() {
        val token = services.requestClientCredentialsToken()!!
        val subscriber = SubscriberManager.get(app)
        repeat(2) { assertEquals(listOf("PSI90"), subscriber.getCurrentOptions(token, "TRNZ_WZRD_90D", false).map { it.code }) }
        assertEquals(listOf("PSI90", "VMAIL"), subscriber.getCurrentOptions(token, false).map { it.code })
        assertEquals(2, server.requests.count { it.contains("/subscribers/options") })
        assertEquals(1, subscriber.getCrossProvisionedStatus("cid", "secret"))

        // nothing was ever bought: the price asks for a purchase
        assertEquals("PRICE_POINTS", SubscriberContentManager.get(app).getPriceQuote(token, "SPRINT", "p0", null)!!.type)
        // the server's meta.rate allows 4 requests, refilled one per 10 minutes
        val refused = assertThrows(GenericErrorException::class.java) {
            repeat(5) { SubscriberContentManager.get(app).getPriceQuote(token, "SPRINT", "p${it + 1}", null) }
        }
        assertTrue(refused.message!!.contains("rate_limit"))
    }

    @Test
    fun accountsAndBillingEligibilityAreTheHeldSubscribers() {
        config.putAll(mapOf("ttl" to "0", "rate" to "", "ban" to "8001", "account" to "Boost,I,R,2015-06-01,es"))
        val token = services.requestClientCredentialsToken()!!
        val accounts = AccountManager.get(app)
        assertEquals(listOf(listOf("8001", "Boost", "I", "R", "2015-06-01", "es")),
            accounts.getAccounts(token).map { listOf(it.accountNumber, it.brand, it.accountType, it.accountSubtype, it.startDate, it.preferredLanguage) })
        assertEquals(listOf("5550100"), accounts.getAccountSubscribers(token, "8001").map { it.mdn })
        assertThrows(GenericErrorException::class.java) { accounts.getAccountSubscribers(token, "8002") }
        val request = EligibilityRequest("c1", VendorInfo("v1", "Vendor"), ProductInfo("p1", "Game", "GAMES", "s1"), "APP", 0.99)
        val eligibility = CarrierBillingManager[app].verifyEligibility(token, request)!!
        assertEquals("5550100", eligibility.ptn)
        assertFalse(eligibility.sessionId.isNullOrEmpty())
        // a server that holds no account and no subscriber
        config.remove("ban")
        config.remove("mdn")
        assertEquals(emptyList<Any>(), accounts.getAccounts(token))
        assertThrows(GenericErrorException::class.java) { CarrierBillingManager[app].verifyEligibility(token, request) }
    }

    @Test
    fun eligibilityWithTimeToLiveAndWholeBalanceIsRead() {
        val eligibility = EligibilityInfoImpl.fromJsonObject(JSONObject(
            "{\"ptn\":\"5550100\",\"sessionId\":\"s1\",\"timeToLive\":900,\"prepaidMonthly\":\"M\",\"remainingBalance\":5}"))
        assertEquals(900L, eligibility.timeToLive)
        assertEquals(5.0, eligibility.remainingBalance)
    }

    @Test
    fun wifiCallingEntitlementAndTheScreensTokenCheckAskTheServer() {
        val token = services.requestClientCredentialsToken()!!
        assertEquals(0, ServicesHelper.get(app).getWifiCallingEntitlement(token, true))
        assertTrue(VowifiEnablement().validateToken(app, token))
        services.revokeAccessToken(token)
        assertFalse(VowifiEnablement().validateToken(app, token))
        assertEquals(-1, ServicesHelper.get(app).getWifiCallingEntitlement(token, true))
    }

    @Test
    fun deviceQueriesNeedTheCarrierAppFromAndroid10() {
        // no carrier services app is installed: the library refuses device queries
        assertThrows(ClientException::class.java) { TelecomManager[app].getGid1(null) }
        assertThrows(ClientException::class.java) { TelecomManager[app].getCarrierId(null) }
        assertThrows(ClientException::class.java) {
            UsageManager[app].getUsageStats("cid", "secret", app.packageName, 0, 0L, System.currentTimeMillis())
        }
        // the in-process handler itself answers from the device
        shadowOf(lib.getSystemService(TelephonyManager::class.java)).setGroupIdLevel1("000001ff")
        val client = CarrierServiceClient.getInstance(app)
        val message = client.obtainMessage(0).apply { data = Bundle().apply { putInt("smf_transaction_id", 6) } }
        assertEquals("000001ff", client.sendRequest(message)!!.getString("gid1"))
        val usage = client.obtainMessage(0).apply { data = Bundle().apply {
            putInt("smf_transaction_id", 105)
            putStringArrayList("callingPackageName", arrayListOf(app.packageName, "absent.package"))
            putSerializable("type", UsageManager.UsageTypeOfRequest.SINGLE_PACKAGE)
        } }
        val list = client.sendRequest(usage)!!.getJSONArray("usageStatsList")
        assertEquals(listOf(UsageStatsInfo.NO_USAGE_INFORMATION, UsageStatsInfo.PACKAGE_NOT_INSTALLED),
            (0 until list.length()).map { list.getJSONObject(it).getInt("status") })
    }

    @Test
    fun aSwapValidationResultKeepsItsChangedSocsInAParcel() {
        val result = SwapValidationResultImpl.fromJsonObject(JSONObject("""{"success":true,"changedSocs":[{"code":"PSI90","active":0}]}"""))
        val parcel = Parcel.obtain().apply { writeParcelable(result, 0); setDataPosition(0) }
        val sent = parcel.readParcelable<SwapValidationResult>(SwapValidationResult::class.java.classLoader)!!
        assertEquals(listOf("PSI90"), sent.changedSocs!!.map { it.code })
    }
}
