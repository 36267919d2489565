package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.url.query.Headers2
import com.evdaro.url.query.Request2
import com.evdaro.url.query.UrlBuilder
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Class that supports Encryption and Decryption of data.
 *
 * On API level 23 and up an AES key is kept in the AndroidKeyStore. Otherwise an RSA key pair in the
 * AndroidKeyStore is used to encrypt an AES key that is stored in the preferences.
 */
internal object HexUtil {
    private const val TAG = "SMF_EncryptionUtils"
    private const val HEX_DIGITS = "0123456789abcdef"
    private const val KEY_SIZE = 256
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "sprfw01"

    // Allows one retry after deleting a broken keystore entry
    private var retryAllowed = false

    /*
     * Converts packed decimal digits (low nibble first) to an ascii String; stops at the first nibble above 9,
     * a high nibble of 0xF is skipped
     * @param data byte[] of data
     * @param offset int offset value
     * @param length int length value
     */
    fun decodeBcd(data: ByteArray, offset: Int, length: Int): String = bytesToDigitString(data, offset, length)

    fun bytesToDigitString(data: ByteArray, offset: Int, length: Int): String {
        // Digits are packed two per byte, low nibble first: 0x21 gives "12", 0xF3 gives "3"
        // because a high nibble of 0xF is skipped as filler, and 0x3A ends the string at once. The
        // caller must keep offset + length within data.
        try {
            val builder = StringBuilder(length * 2)
            for (i in offset until offset + length) {
                val value = data[i].toInt()
                if (value and 0x0f > 9) break
                builder.append((48 + (value and 0x0f)).toChar())

                if (value shr 4 and 0x0f == 0x0f) continue
                if (value shr 4 and 0x0f > 9) break
                builder.append((48 + (value shr 4 and 0x0f)).toChar())
            }
            return builder.toString()
        } catch (err: OutOfMemoryError) {
            return ""
        }
    }

    /**
     * Converts byte array into hex encoding without separators; leading zeros are not truncated.
     * @param bs byte array
     * @return The hex-encoded string
     */
    fun dump(bs: ByteArray?): String = toHex(bs)

    fun toHex(bs: ByteArray?): String {
        if (bs == null) return ""
        try {
            val builder = StringBuilder(bs.size * 2)
            for (b in bs) {
                // Masking with 0x0f after the shift drops the sign extension of negative bytes, so
                // -1 (0xFF) gives "ff". 0x0A gives "0a", so every byte is always two characters.
                builder.append(HEX_DIGITS[b.toInt() shr 4 and 0x0f])
                builder.append(HEX_DIGITS[b.toInt() and 0x0f])
            }
            return builder.toString()
        } catch (err: OutOfMemoryError) {
            return ""
        }
    }

    /**
     * Decrypts a Base64 string produced by [encrypt].
     *
     * On API level 23 and up without a stored key, the AES/GCM/NoPadding key from the AndroidKeyStore is used;
     * otherwise AES/CBC/PKCS7Padding with the AES key stored encrypted by the keystore's RSA key.
     */
    fun decrypt(context: Context, encryptedString: String?): String {
        if (encryptedString.isNullOrEmpty()) return ""
        try {
            // Re-arms the single delete-and-retry in loadKey for this call only.
            retryAllowed = true
            val key = loadKey(context) ?: return ""
            val buffer = ByteBuffer.wrap(Base64.decode(encryptedString, Base64.NO_WRAP))

            val cipher: Cipher
            val contents: ByteArray

            // Checked after loadKey, so this sees any wrapped key that loadKey has just stored. It
            // must pick the same branch that encrypt picked, or the layout below is misread.
            if (Build.VERSION.SDK_INT >= 23 && !Preferences.get(context).hasStoredKey()) {
                // GCM layout, big-endian: tag length in bits, IV length, IV, ciphertext length,
                // then ciphertext with the tag.
                val tLen = buffer.int
                val ivLength = buffer.int
                val iv = ByteArray(ivLength)
                buffer.get(iv, 0, ivLength)
                val contentsLen = buffer.int
                contents = ByteArray(contentsLen)
                buffer.get(contents, 0, contentsLen)
                val parameterSpec = GCMParameterSpec(tLen, iv)
                cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec)
            } else {
                // CBC layout has no tag-length field: IV length, IV, ciphertext length,
                // ciphertext.
                val ivLength = buffer.int
                val iv = ByteArray(ivLength)
                buffer.get(iv, 0, ivLength)
                val contentsLen = buffer.int
                contents = ByteArray(contentsLen)
                buffer.get(contents, 0, contentsLen)
                val parameterSpec = IvParameterSpec(iv)
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec)
            }

            return String(cipher.doFinal(contents) ?: return "", Charsets.UTF_8)
        } catch (err: OutOfMemoryError) {
            Logger.error(TAG, err)
        } catch (err: Exception) {
            Logger.error(TAG, err)
        }

        // Only reaches here if unable to decrypt
        return ""
    }

    /**
     * Will execute permitted encryption algorithm based on Android API level.
     *
     * @param context [Context]
     * @param decryptedString The String to encrypt
     */
    fun encrypt(context: Context, decryptedString: String?): String {
        if (decryptedString.isNullOrEmpty()) return ""
        try {
            retryAllowed = true
            val key = loadKey(context) ?: return ""
            val preferences = Preferences.get(context)
            // With no wrapped key stored, the API 23 and up AndroidKeyStore key is AES/GCM.
            // Otherwise the key is the unwrapped AES key, used with CBC.
            val cipher: Cipher = if (Build.VERSION.SDK_INT >= 23 && !preferences.hasStoredKey()) {
                Cipher.getInstance("AES/GCM/NoPadding")
            } else {
                Cipher.getInstance("AES/CBC/PKCS7Padding")
            }

            // No IV is passed, so the provider picks a fresh one. It is read back from
            // cipher.parameters after doFinal and written into the output.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val inputBytes = decryptedString.toByteArray(Charsets.UTF_8)
            val outputBytes = cipher.doFinal(inputBytes) ?: return ""
            val bytes: ByteArray
            val parameters = cipher.parameters

            if (Build.VERSION.SDK_INT >= 23 && !preferences.hasStoredKey()) {
                val parameterSpec = parameters.getParameterSpec(GCMParameterSpec::class.java)
                val ivBytes = parameterSpec.iv
                val t = parameterSpec.tLen
                // For example, a 12-byte IV and 20 output bytes give 4+4+12+4+20 = 44 bytes.
                bytes = ByteBuffer.allocate(4 + 4 + ivBytes.size + 4 + outputBytes.size)
                        .putInt(t)
                        .putInt(ivBytes.size)
                        .put(ivBytes)
                        .putInt(outputBytes.size)
                        .put(outputBytes)
                        .array()
            } else {
                val parameterSpec = parameters.getParameterSpec(IvParameterSpec::class.java)
                val ivBytes = parameterSpec.iv
                // A 16-byte IV and a 5-byte input padded to 16 give 4+16+4+16 = 40 bytes.
                bytes = ByteBuffer.allocate(4 + ivBytes.size + 4 + outputBytes.size)
                        .putInt(ivBytes.size)
                        .put(ivBytes)
                        .putInt(outputBytes.size)
                        .put(outputBytes)
                        .array()
            }
            // NO_WRAP keeps the output on one line, matching the NO_WRAP decode in decrypt.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (err: OutOfMemoryError) {
            Logger.error(TAG, err)
        } catch (err: Exception) {
            Logger.error(TAG, err)
        }

        // Only reaches here if unable to encrypt
        return ""
    }

    /**
     * Converts hex-encoded string into byte array
     *
     * @param s The string to be converted
     *
     * @return The converted data, or null if the string is empty
     */
    fun hexStringToBytes(s: String): ByteArray? = hexToBytes(s)

    fun hexToBytes(s: String): ByteArray? {
        // Expects an even count of hex digits. Each pair is one byte, high digit first: "1f" gives
        // 0x1F.
        if (s.isEmpty()) return null
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * @param algorithm The algorithm to use
     * @param key The key to use
     * @param toHash the bytes to hash
     *
     * @return The resultant hash
     */
    fun hmac(algorithm: String, key: ByteArray, toHash: ByteArray): ByteArray {
        // Any failure, such as an unknown algorithm or an empty key rejected by SecretKeySpec,
        // returns an empty array.
        if (algorithm.isEmpty()) return ByteArray(0)
        try {
            val sha = Mac.getInstance(algorithm)
            val secretKeySpec = SecretKeySpec(key, sha.algorithm)
            sha.init(secretKeySpec)
            return sha.doFinal(toHash)
        } catch (err: Exception) {
            // Intentionally Left Blank
        }
        return ByteArray(0)
    }

    /**
     * @param algorithm The algorithm to use
     * @param key The key to use
     * @param toHash the string to hash
     *
     * @return The resultant hash
     */
    fun hmacBase64(algorithm: String, key: String, toHash: String): String {
        if (algorithm.isEmpty() || key.isEmpty() || toHash.isEmpty()) return ""

        try {
            val mac = Mac.getInstance(algorithm)
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), mac.algorithm)
            mac.init(secretKeySpec)
            // Base64.DEFAULT wraps lines and ends with a newline, unlike the NO_WRAP encodings
            // elsewhere here.
            return Base64.encodeToString(mac.doFinal(toHash.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
        } catch (err: Exception) {
            // Intentionally left blank
        }
        return ""
    }

    /**
     * @param toHash the string to hash
     *
     * @return The resultant hash
     */
    fun md5Base64(toHash: String): String {
        if (toHash.isEmpty()) return ""
        try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(toHash.toByteArray(Charsets.UTF_8))
            // The 16-byte MD5 digest always gives 24 Base64 characters.
            return Base64.encodeToString(md5.digest(), Base64.NO_WRAP)
        } catch (err: Exception) {
            // Intentionally left blank
        }
        return ""
    }

    /**
     * @param toHash The byte array to apply the transforms to
     *
     * @return Returns the hashed value as a byte array if successful, or null if not
     */
    fun sha1(toHash: ByteArray): ByteArray? {
        try {
            val sha = MessageDigest.getInstance("SHA-1")
            // Always 20 bytes; null only if SHA-1 is unavailable.
            return sha.digest(toHash)

        } catch (err: Exception) {
            // Intentionally left blank
        }

        return null
    }

    /**
     * Builds the string to hash/sign for this HTTP Request
     * @param request HTTP Request
     *
     * @return String of HTTP Request
     */
    fun buildStringToSign(request: HttpRequest): String {
        /**
         * BUILD THE URL
         *
         * We need to use lowercase on the query parameters
         */
        val queryParams = request.queryParams

        val urlBuilder = UrlBuilder(request.path)
        queryParams.forEach {
            // Kotlin's lowercase() without a locale uses the invariant locale, so keys are
            // lowercased the same way on every device.
            urlBuilder.addParam(it.key.lowercase(), it.value)
        }

        /**
         * BUILD THE HEADERS
         *
         * Headers use lowercase for the keys, only the first value of each header is kept
         */
        val headers = request.headers

        val newHeaders = Headers2()
        // Headers with no values are dropped entirely. Only the first value of the rest is kept.
        headers.keys.forEach { header ->
            val headerVal = headers[header]
            if (!headerVal.isNullOrEmpty()) {
                newHeaders.addHeader(header.lowercase(Locale.ROOT), headerVal[0])
            }
        }

        /**
         * BUILD THE SIGNED REQUEST
         */
        val generatedRequest = Request2()
        // The Content-MD5 value fills the second line of the signed string and Content-Type the
        // third.
        headers["Content-MD5"]?.let { md5 ->
            if (md5.isNotEmpty()) md5[0]?.let { generatedRequest.contentType = it }
        }

        headers["Content-Type"]?.let { contentType ->
            if (contentType.isNotEmpty()) contentType[0]?.let { generatedRequest.body = it }
        }

        generatedRequest.method = request.httpMethod
        generatedRequest.headers = newHeaders
        generatedRequest.url = urlBuilder

        // On Android this is "\n". The lines are method, Content-MD5, Content-Type, headers, then
        // the URL.
        val newLine = System.getProperty("line.separator")
        return StringBuilder()
                .append(generatedRequest.method).append(newLine)
                .append(generatedRequest.contentType).append(newLine)
                .append(generatedRequest.body).append(newLine)
                .append(generatedRequest.headers.buildHeaderString())
                .append(generatedRequest.url.baseUrl?.let { generatedRequest.url.buildUrl(it) })
                .toString()
    }

    private fun ensureKeyExists(context: Context, keyStore: KeyStore): Boolean {
        return try {
            // An existing entry is reused as is, so a device upgraded from below API 23 keeps its
            // RSA pair here.
            if (keyStore.containsAlias(KEY_ALIAS)) return true
            if (Build.VERSION.SDK_INT >= 23) {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
                // A 256-bit AES key that only works with GCM and no padding. encrypt and decrypt
                // must use "AES/GCM/NoPadding" with it.
                val builder = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(KEY_SIZE)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                keyGenerator.init(builder.build())
                keyGenerator.generateKey()
            } else {
                val start = Calendar.getInstance()
                // Self-signed certificate valid for 32 years from creation. Its public key wraps
                // the AES key kept in the preferences.
                val end = Calendar.getInstance().apply { add(Calendar.YEAR, 32) }
                val kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE)
                val builder = KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(X500Principal("CN=Example Device Suite"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .setKeySize(2048)
                kpg.initialize(builder.build())
                kpg.generateKeyPair()
            }
            // A fresh entry cannot unwrap a key stored for an earlier one, so any stored wrapped
            // key is cleared.
            Preferences.get(context).setStoredKey("")
            true
        } catch (err: Exception) {
            Logger.error(TAG, err)
            false
        }
    }

    private fun loadKey(context: Context): Key? {
        var mKeyStore: KeyStore? = null
        return try {
            val preferences = Preferences.get(context)
            mKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply {
                load(null)
            }

            // Make sure the keystore entry exists before it is read
            if (!ensureKeyExists(context, mKeyStore)) return null
            mKeyStore.isCertificateEntry(KEY_ALIAS)
            mKeyStore.isKeyEntry(KEY_ALIAS)
            // If the entry is not AES, for example an RSA pair kept after an OS upgrade, control
            // falls through to the wrapped-key path below.
            if (Build.VERSION.SDK_INT >= 23 && !preferences.hasStoredKey()) {
                val key = mKeyStore.getKey(KEY_ALIAS, null)
                if ("AES" == key.algorithm) {
                    key.algorithm
                    return key
                }
            }

            val storedKey = preferences.readString("private", "stored_key")
            if (!storedKey.isNullOrEmpty()) {
                // Below API 23, or with a wrapped key stored, the entry holds the RSA private key
                // used to unwrap the stored AES key.
                val privateKey = mKeyStore.getKey(KEY_ALIAS, null)
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.DECRYPT_MODE, privateKey)
                val decryptedBytes = cipher.doFinal(Base64.decode(storedKey, Base64.NO_WRAP))
                // An empty unwrap clears the stored key and loads again, which then generates and
                // stores a new AES key. Data encrypted under the old key can no longer be
                // decrypted.
                if (decryptedBytes == null || decryptedBytes.isEmpty()) {
                    preferences.setStoredKey("")
                    return loadKey(context)
                } else {
                    return SecretKeySpec(decryptedBytes, "AES")
                }
            } else {
                // Initialize key generator with a 256 bit AES key size
                val keyGen = KeyGenerator.getInstance("AES")
                keyGen.init(KEY_SIZE)
                val key = keyGen.generateKey()
                val cert = mKeyStore.getCertificate(KEY_ALIAS) ?: return null
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, cert.publicKey)
                val encryptedKey = Base64.encodeToString(cipher.doFinal(key.encoded), Base64.NO_WRAP)
                preferences.setStoredKey(encryptedKey)
                return key
            }
        } catch (err: Exception) {
            try {
                // At most one deletion per encrypt or decrypt call. The retried load recreates the
                // entry through ensureKeyExists, which also clears any stored wrapped key.
                if (mKeyStore != null && retryAllowed) {
                    retryAllowed = false
                    mKeyStore.deleteEntry(KEY_ALIAS)
                    return loadKey(context)
                }
            } catch (ig: KeyStoreException) {
                // Intentionally left blank
            }

            return null
        }
    }

    /**
     * Padding for a sha 1 input is 512 bits with the first 160 bits representing the message and
     * the last 352 zeroes
     *
     * @param orig The byte array originally
     *
     * @return Returns the padded byte array
     */
    fun padSha1Input(orig: ByteArray): ByteArray {
        val paddedDataArr = ByteArray(64)
        val hsize = 20
        // Copies at most 20 bytes. A 32-byte input keeps its first 20 bytes, while an 8-byte input
        // keeps 8 bytes followed by 56 zeros.
        System.arraycopy(orig, 0, paddedDataArr, 0, if (hsize >= orig.size) orig.size else hsize)
        for (i in hsize until 64) {
            paddedDataArr[i] = 0
        }
        return paddedDataArr
    }

    /**
     * Runs the SHA-1 compression over one 64 byte block and adds the result to the intermediate hash.
     *
     * @param hash The 64 byte block
     * @param h - The intermediate hash values, updated in place
     * @param k - The round constants
     */
    fun sha1Transform(hash: ByteArray, h: IntArray, k: IntArray) {
        var a: Int
        var b: Int
        var c: Int
        var d: Int
        var e: Int
        var t: Int
        // Message schedule. hash must hold at least 64 bytes, h five words and k four round
        // constants.
        val w = IntArray(80)
        for (i in 0..15) {
            for (j in 0..3) {
                // Packs four bytes big-endian into one word. "and 255" stops sign extension, and
                // the shift is 24, 16, 8, then 0.
                w[i] = ((hash[i * 4 + j].toInt() and 255 shl 24 - j * 8) or w[i])
            }
        }
        for (i in 16..79) {
            // Each later word is the XOR of four earlier words rotated left by 1.
            w[i] = Integer.rotateLeft(w[i - 3] xor w[i - 8] xor w[i - 14] xor w[i - 16], 1)
        }
        a = h[0]
        b = h[1]
        c = h[2]
        d = h[3]
        e = h[4]
        t = 0 // Round 1
        while (t <= 19) {
            // Round 1 uses Ch: (b and c) or (not b and d).
            var variable = b.inv() and d
            variable = Integer.rotateLeft(a, 5) + (b and c or variable) + e + k[0]
            variable += w[t]
            e = d // shift token
            d = c // shift token
            c = Integer.rotateLeft(b, 30) // shift token
            b = a // shift token
            a = variable // shift token
            t++
        }
        t = 20 // Round 2
        while (t <= 39) {
            // Rounds 2 and 4 use parity, b xor c xor d.
            val tmp = Integer.rotateLeft(a, 5) + (b xor c xor d) + e + k[1] + w[t]
            e = d // shift token
            d = c // shift token
            c = Integer.rotateLeft(b, 30) // shift token
            b = a // shift token
            a = tmp // shift token
            t++
        }
        t = 40 // Round 3
        while (t <= 59) {
            // Round 3 uses majority of b, c and d.
            val tmp = Integer.rotateLeft(a, 5) + (b and c or (b and d) or (c and d)) + e + k[2] + w[t]
            e = d // shift token
            d = c // shift token
            c = Integer.rotateLeft(b, 30) // shift token
            b = a // shift token
            a = tmp // shift token
            t++
        }
        t = 60 // Round 4
        while (t <= 79) {
            val tmp = Integer.rotateLeft(a, 5) + (b xor c xor d) + e + k[3] + w[t]
            e = d // shift token
            d = c // shift token
            c = Integer.rotateLeft(b, 30) // shift token
            b = a // shift token
            a = tmp // shift token
            t++
        }
        // Int addition wraps modulo 2^32, as the SHA-1 word arithmetic requires.
        h[0] += a
        h[1] += b
        h[2] += c
        h[3] += d
        h[4] += e
    }
}
