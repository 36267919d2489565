package com.evdaro.installer.usecase

import com.evdaro.installer.logging.Md5Hasher
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

abstract class ChecksumVerifier(private val algorithm: String) {

    object Md5Verifier : ChecksumVerifier("MD5")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verifyChecksum(file: File, checksum: String): Boolean {
        /**
         * Exact, case-sensitive string comparison. The expected checksum must use the same text
         * form that Md5Hasher.md5 produces.
         */
        val md5: String? = Md5Hasher.md5(file)
        return checksum == md5
    }
}
