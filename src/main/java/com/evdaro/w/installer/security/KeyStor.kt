/*
 * Keeps an access token encrypted at rest with AES-GCM and hands out credential strings fetched
 * from the native library by index. setToken builds an EnCryptor, which generates a keystore AES
 * key under an alias read from the native library, encrypts the token, and stores ciphertext and
 * IV in Preferences as Base64. getToken reverses this through DeCryptor, which loads the same
 * alias from a keystore opened with the provider name the library supplies. Both inner classes
 * share the outer transformation, context and injected JNIHelper, so mJNIHelper must be injected
 * before either runs.
 */
package com.evdaro.w.installer.security

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.inject.Inject
import javax.security.auth.x500.X500Principal
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Encrypts and decrypts the token with the Android keystore and provides the keys held by the native library.
 */

class KeyStor @Inject constructor(private val context: Context, private val preferences: Preferences) {

    val TAG= "KeyStore"
    /**
     * Shared by EnCryptor and DeCryptor; it must agree with the GCM block mode and no-padding
     * settings given when the key is generated, or cipher.init rejects the key.
     */
    private val transformation = "AES/GCM/NoPadding"

    /**
     * Field-injected after construction, so it is unset while the constructor runs; any member
     * that reads it before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var mJNIHelper: JNIHelper


    private fun decodeBase64(data: String): ByteArray {
        return Base64.decode(data, Base64.DEFAULT)
    }

    private fun decodeBase64ToUtf8(data: String): String {
        return String(decodeBase64(data), charset("UTF-8"))
    }

    /**
     * Stores the ciphertext in pref_Key1 and the IV in pref_Key2, both Base64, and returns false
     * if any listed crypto or keystore exception occurs; those come from encryptText, so on
     * failure neither preference is written by this call.
     */
    fun setToken(token: String): Boolean {
        // encrypting token
        val encryptor = EnCryptor()
        var ret = true
        try {
            encryptor.encryptText(token)
            preferences.pref_Key1=
                Base64.encodeToString(encryptor.encryption, Base64.DEFAULT)
            preferences.pref_Key2=
                Base64.encodeToString(encryptor.iv, Base64.DEFAULT)

        } catch (e: UnrecoverableEntryException) {
            Logger.logError(TAG, "Error in Token Encryption" + e.message, e)
            ret=false
        } catch (e: NoSuchAlgorithmException) {
            Logger.logError(TAG, "Error in Token Encryption " + e.message, e)
            ret=false
        } catch (e: NoSuchProviderException) {
            Logger.logError(TAG, "Error in Token Encryption " + e.message, e)
            ret=false
        } catch (e: KeyStoreException) {
            Logger.logError(TAG, "Error in Token Encryption" + e.message, e)
            ret=false
        } catch (e: IOException) {
            Logger.logError(TAG, "Error in Token Encryption" + e.message, e)
            ret=false
        } catch (e: NoSuchPaddingException) {
            Logger.logError(TAG, "Error in Token Encryption" + e.message, e)
            ret=false
        } catch (e: InvalidKeyException) {
            Logger.logError(TAG, "Error in Token Encryption" + e.message, e)
            ret=false
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
            ret=false
        } catch (e: SignatureException) {
            e.printStackTrace()
            ret=false
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
            ret=false
        } catch (e: BadPaddingException) {
            e.printStackTrace()
            ret=false
        }

        return ret
    }

    /**
     * Returns the decrypted token, or null when decryption throws one of the caught exceptions,
     * such as a GCM tag mismatch after the stored IV or ciphertext changed. DeCryptor creation and
     * checkKeys run before the try, so keystore loading errors and the missing-key HttpException
     * reach the caller.
     */
    fun getToken() :String? {
        var decryptedData :String?=null
        // Decrypting token
        val decryptor = DeCryptor()
        // Guards the two non-null assertions below by throwing before anything is decoded.
        checkKeys()
        val mKey1 = decodeBase64(preferences.pref_Key1!!)
        val mKey2 = decodeBase64(preferences.pref_Key2!!)
        try {
            decryptedData= decryptor.decryptData(mKey1, mKey2)
        } catch (e: UnrecoverableEntryException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: NoSuchAlgorithmException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: KeyStoreException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: NoSuchPaddingException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: NoSuchProviderException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: IOException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: InvalidKeyException) {
            Logger.logError(TAG, "decryptData() called with: " + e.message, e)
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
        }
        return  decryptedData
    }


    /**
     * Inner, so it can use the outer context, transformation and mJNIHelper.
     */
    internal inner class EnCryptor {

        /**
         * Both stay null until encryptText succeeds; setToken reads them right after that call.
         */
        var encryption: ByteArray? = null
            private set
        var iv: ByteArray? = null
            private set

        @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, NoSuchPaddingException::class, InvalidKeyException::class, InvalidAlgorithmParameterException::class, BadPaddingException::class, IllegalBlockSizeException::class)
        fun encryptText(textToEncrypt: String): ByteArray {

            val cipher = Cipher.getInstance(transformation)
            // No IV is passed, so the cipher supplies one, which is captured next because
            // decryption needs the same IV. A new key is generated under the alias on every call.
            cipher.init(Cipher.ENCRYPT_MODE, createSecretKey(mJNIHelper.getString(context,9)))
            iv = cipher.iv
            encryption = cipher.doFinal(textToEncrypt.toByteArray(charset("UTF-8")))
            return encryption!!

        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        /**
         * Generates an AES key in the provider named by native index 0, under keyAlias; DeCryptor
         * later looks it up by that same alias.
         */
        private fun createSecretKey(keyAlias: String): SecretKey {

            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, mJNIHelper.getString(context,0))
            // From API 23, the key is limited to encrypt and decrypt with GCM and no padding,
            // matching transformation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator.init(
                    KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
            } else {
                // Below API 23, the spec is valid from now for one calendar year, with a fixed
                // subject and serial number 1.
                var start = Calendar.getInstance()
                var end = Calendar.getInstance()
                end.add(Calendar.YEAR, 1)
                val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyAlias)
                    .setSubject(X500Principal("CN=MCM, O=MCM Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
                keyGenerator.init(spec)
            }
            return keyGenerator.generateKey()
        }
    }

    /**
     * Opens the keystore in its init block, so constructing it can already throw keystore loading
     * errors.
     */
    internal inner class DeCryptor {

        private var keyStore: KeyStore? = null

        init {
            initKeyStore()
        }

        private fun initKeyStore() {
            keyStore = KeyStore.getInstance(mJNIHelper.getString(context,0))
            // Initialises the store with no input stream or password; entries can only be read
            // after this load.
            keyStore!!.load(null)
        }

        @Throws(
            NoSuchPaddingException::class,
            NoSuchAlgorithmException::class,
            UnrecoverableEntryException::class,
            KeyStoreException::class,
            IllegalBlockSizeException::class,
            BadPaddingException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class
        )
        /**
         * Inverse of encryptText: the IV must be the one stored with this ciphertext, and alias
         * index 9 must name the key that encrypted it.
         */
        fun decryptData(encryptedData: ByteArray, encryptionIv: ByteArray): String {

            val cipher = Cipher.getInstance(transformation)
            val blockModes = mJNIHelper.getString(context,9)
            // Uses a 128-bit tag length; a changed ciphertext or IV fails the tag check in doFinal
            // with AEADBadTagException, a BadPaddingException that getToken turns into null.
            val spec = GCMParameterSpec(128, encryptionIv)
            cipher.init(Cipher.DECRYPT_MODE, loadSecretKey(blockModes), spec)
            return String(cipher.doFinal(encryptedData), charset("UTF-8"))
        }

        @Throws(
            NoSuchAlgorithmException::class,
            UnrecoverableEntryException::class,
            KeyStoreException::class
        )
        private fun loadSecretKey(keyAlias: String): SecretKey {
            // Passes no protection parameter and casts the entry, so the alias must hold a
            // secret-key entry.
            val entry = keyStore!!.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
            return entry.secretKey
        }
    }

    /**
     * True only when both Base64 strings are non-null and non-empty. checkKeys applies isBlank to
     * pref_Key2, so a pref_Key2 of a single space passes here yet makes getToken throw.
     */
    fun isTokenAvailable(): Boolean {
        return  ( null != preferences.pref_Key1 && preferences.pref_Key1!!.isNotEmpty() && null != preferences.pref_Key2 && preferences.pref_Key2!!.isNotEmpty())
    }

    /**
     * A serverEnvironment of 0 selects native index 4; any other value, such as 1 or -1, selects
     * 7.
     */
    fun getClientID() : String {
        return if (preferences.serverEnvironment == 0) mJNIHelper.getString(context,4)
        else mJNIHelper.getString(context,7)
    }

    /**
     * Same switch as getClientID: 0 gives index 6 and anything else gives 2.
     */
    fun getSecretKey() : String {
        return if (preferences.serverEnvironment == 0) mJNIHelper.getString(context,6)
        else mJNIHelper.getString(context,2)
    }

    /**
     * Unlike the two getters above, this returns the same index whatever serverEnvironment is.
     */
    fun getBasicAuth() : String {
        return mJNIHelper.getString(context,5)
    }

    fun getSMFClientID(): String {
        return mJNIHelper.getString(context,11)
    }

    fun getSMFSecretKey(): String {
        return mJNIHelper.getString(context,14)

    }
    /**
     * When either value is missing, pref_Key1 is empty or pref_Key2 is blank, throws a retrofit
     * HttpException wrapping a 401 response with a JSON media type and the body Invalid Keys.
     */
    private fun checkKeys() {
        if(null == preferences.pref_Key1 || preferences.pref_Key1!!.isEmpty() || null== preferences.pref_Key2 || preferences.pref_Key2!!.isBlank()){
            throw HttpException(Response.error<Any>(HttpURLConnection.HTTP_UNAUTHORIZED, ResponseBody.create(MediaType.parse("application/json"), "Invalid Keys")))
        }

    }

}
