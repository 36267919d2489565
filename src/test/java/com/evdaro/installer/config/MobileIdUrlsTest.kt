package com.evdaro.installer.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileIdUrlsTest {

    @Test
    fun carrierIsTakenFromTheSimGroupId() {
        assertEquals("SPRINT", MobileIdUrls.carrierForGid("000001"))
        assertEquals("BOOSTNEW", MobileIdUrls.carrierForGid("6230"))
        assertNull(MobileIdUrls.carrierForGid("000005"))
    }

    @Test
    fun environmentPicksTheServerAndUnknownOnesTakeTheDefault() {
        assertEquals("https://mobileid.ort.example/MCM/", MobileIdUrls.getBaseUrl(1))
        assertEquals(MobileIdUrls.getHost(2), MobileIdUrls.getHost(4))
        assertEquals(MobileIdUrls.getHost(0), MobileIdUrls.getHost(9))
    }
}
