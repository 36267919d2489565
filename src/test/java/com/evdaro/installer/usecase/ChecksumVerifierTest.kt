package com.evdaro.installer.usecase

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ChecksumVerifierTest {

    @Test
    fun downloadedFileMatchesOnlyItsLowerCaseMd5() {
        val file = File.createTempFile("content", ".apk").apply { writeText("abc"); deleteOnExit() }
        assertTrue(ChecksumVerifier.Md5Verifier.verifyChecksum(file, "900150983cd24fb0d6963f7d28e17f72"))
        assertFalse(ChecksumVerifier.Md5Verifier.verifyChecksum(file, "900150983CD24FB0D6963F7D28E17F72"))
    }
}
