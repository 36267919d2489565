package com.evdaro.ms.smf

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evdaro.ms.smf.oauth.OAuthTokenImpl
import com.evdaro.ms.smf.subscriber.SubscriberManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * With no carrier services app installed, CarrierServiceClient hands each request to the in-process
 * ServiceHandler, which answers it and replies through the request's messenger.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val seen = mutableListOf<String>()
    private var answer = "{}"

    @Before
    fun setUp() {
        // every request also queues ConfigurationWork
        val inline = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(inline), true))
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").sorted().joinToString("&")
            seen.add("${exchange.requestMethod} ${exchange.requestURI.path}?$query ${exchange.requestHeaders.getFirst("Authorization")}")
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // the library's singletons keep the context of the test that first made them
        Preferences.get(CarrierServiceClient.getInstance(app).context).writeString("smf", "server_url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() = server.stop(0)

    private fun send(category: Int, data: Bundle): JSONObject? {
        val client = CarrierServiceClient.getInstance(app)
        val message = client.obtainMessage(category)
        message.data = data
        return client.sendRequest(message)
    }

    @Test
    fun localQueriesAreAnsweredFromTheDevice() {
        assertEquals(BuildConfig.API_LEVEL, send(0, Bundle().apply { putInt("smf_transaction_id", 101) })!!.getInt("api_level"))
        // setting the global proxy needs privileges this app has not got
        val refused = send(0, Bundle().apply { putInt("smf_transaction_id", 102) })!!
        assertEquals(SmfContract.Responses.ErrorResponse.Error.CODE_NOT_SUPPORTED,
            refused.getJSONArray("errors").getJSONObject(0).getInt("code"))
    }

    @Test
    fun currentOptionsComeFromTheConfiguredServer() {
        // the library serves only the carrier's own networks
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setNetworkOperator("310120")
        answer = """{"data":[{"code":"TRNZ1","active":0},{"code":"TRNZ2","active":1}]}"""
        val token = OAuthTokenImpl.fromJsonObject(app, JSONObject("""{"access_token":"t1","token_type":"bearer","expires_in":3600}"""))!!

        val codes = SubscriberManager[app].getCurrentOptions(token, "TRNZ_WZRD_90D", false).map { it.code }

        assertEquals(listOf("TRNZ1", "TRNZ2"), codes)
        assertEquals(listOf("GET /quv/smf/2.0/subscribers/options?category=TRNZ_WZRD_90D&includeExpired=false&type=current Bearer t1"), seen)
    }
}
