package com.evdaro.w.installer.logging

import android.os.Build
import com.evdaro.installer.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageUtilsTest {

    @Test
    fun pollIntervalUnitsAreMinutesHoursOrDays() {
        assertEquals(60_000L, PackageUtils.getUnitMillis("m"))
        assertEquals(3_600_000L, PackageUtils.getUnitMillis("H"))
        assertEquals(86_400_000L, PackageUtils.getUnitMillis("D"))
        assertEquals(86_400_000L, PackageUtils.getUnitMillis("W"))
    }

    @Test
    fun deviceModelIsMatchedExactlyOnBuildDevice() {
        assertTrue(PackageUtils.isDeviceModelListed(listOf("other", Build.DEVICE)))
        assertFalse(PackageUtils.isDeviceModelListed(listOf(Build.DEVICE.uppercase(), Build.MODEL + "x")))
    }

    @Test
    fun psiSocRulesAndTheShowListParse() {
        val rules = PackageUtils.deserializePsiSocList(AppConfig.modelModificationJson)
        val hulu = rules.first { it.packageName == "com.hulu.plus" }
        assertFalse(hulu.isSocPsiCheckEnabled)
        assertTrue(hulu.socID!!.contains("HULULIVE1"))
        assertEquals(listOf("PCS679088", "PCS679089"), rules.first { it.packageName == "com.familyandco.framilywall" }.psiID)

        val shown = mapOf("com.hulu.plus" to true, "com.lookout" to false)
        assertEquals(shown, PackageUtils.deserializeBooleanMap(PackageUtils.serializeBooleanMap(shown)))
        assertEquals(emptyMap<String, Int>(), PackageUtils.deserializeIntegerMap(PackageUtils.serializeIntegerMap(emptyMap())))
    }
}
