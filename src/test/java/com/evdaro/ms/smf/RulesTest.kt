package com.evdaro.ms.smf

import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.RateLimiter
import com.evdaro.ms.smf.internal.util.ResponseCache
import com.evdaro.ms.smf.internal.util.ResponseErrorHandler
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the library's server calls rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun error(code: Int, message: String = "m") = JSONObject("""{"errors":[{"code":$code,"message":"$message"}]}""")

    @Test
    fun theFirstErrorCodePicksTheException() {
        assertThrows(MissingParameterException::class.java) { ResponseErrorHandler.checkErrorResponse(error(3)) }
        assertThrows(UnrecoverableAuthException::class.java) { ResponseErrorHandler.checkErrorResponse(error(5)) }
        assertThrows(RecoverableAuthException::class.java) { ResponseErrorHandler.checkErrorResponse(error(6)) }
        val other = assertThrows(GenericErrorException::class.java) { ResponseErrorHandler.checkErrorResponse(error(1, "subscriber_inactive")) }
        assertTrue(other.message!!.contains("subscriber_inactive"))
        ResponseErrorHandler.checkErrorResponse(JSONObject("""{"data":[]}"""))
    }

    @Test
    fun aLockoutStoresTheUnlockTimeAndKeepsRefusing() {
        val preferences = PublicPreferences.get(app)
        ResponseErrorHandler.handleLockoutError(error(1), preferences)
        assertNull(preferences.unlockTime)
        assertThrows(GenericErrorException::class.java) { ResponseErrorHandler.handleLockoutError(error(12, "30"), preferences) }
        val minutesLeft = (preferences.unlockTime!!.time - System.currentTimeMillis()) / 60_000.0
        assertTrue("$minutesLeft", minutesLeft in 28.0..30.0)
        assertThrows(GenericErrorException::class.java) { ResponseErrorHandler.checkLockout(preferences) }
    }

    @Test
    fun aCachedResponseLivesUntilItsExpiry() {
        val preferences = PublicPreferences.get(app)
        preferences.setCachedResponse("live", Date(System.currentTimeMillis() + 120_000), JSONObject("""{"data":1}"""))
        preferences.setCachedResponse("stale", Date(System.currentTimeMillis() - 120_000), JSONObject("""{"data":2}"""))
        assertEquals(1, ResponseCache.getCachedResponse("live", preferences)!!.getInt("data"))
        assertNull(ResponseCache.getCachedResponse("stale", preferences))
        assertNull(preferences.getCachedResponse("stale"))
    }

    @Test
    fun theRateBucketEmptiesThenRefuses() {
        RateLimiter.storeConfig(app, JSONObject("""{"maxAmount":2,"refillTime":600000,"refillAmount":1}"""))
        assertEquals(1, RateLimiter.tryAcquire(app))
        assertEquals(0, RateLimiter.tryAcquire(app))
        val refused = assertThrows(GenericErrorException::class.java) { RateLimiter.tryAcquire(app) }
        assertTrue(refused.message!!.contains("rate_limit"))
    }

    @Test
    fun hexAndBcdConversions() {
        assertEquals("00ff7f", HexUtil.toHex(HexUtil.hexToBytes("00FF7f")))
        // low nibble first, an F high nibble is filler
        assertEquals("123", HexUtil.decodeBcd(byteArrayOf(0x21, 0xF3.toByte()), 0, 2))
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", HexUtil.md5Base64("abc"))
    }
}
