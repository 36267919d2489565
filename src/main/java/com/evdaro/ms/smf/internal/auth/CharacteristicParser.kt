package com.evdaro.ms.smf.internal.auth

import android.content.Context
import android.util.Xml
import com.evdaro.ms.smf.internal.util.HexUtil
import com.evdaro.ms.smf.internal.util.Logger
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Parses and holds the config data XML from the application
 */
internal class CharacteristicParser(context: Context) {

    /**
     * Only the application context is kept, so holding this parser does not keep an Activity
     * alive.
     */
    internal val appContext: Context  = context.applicationContext

    /**
     * Encrypted copy of the whole last config passed to parse. It is set before parsing starts, so
     * it changes even when parsing then fails.
     */
    var token: String? = null
    private val characteristics = ArrayList<Characteristic>()
    private var pendingCharacteristic: Characteristic? = null

    /**
     * Parses XML documents
     *
     * @param connectionConfig the XML document string
     * @return true if the parsing was successful, false otherwise
     */
    fun parse(connectionConfig: String?): Boolean {
        if (connectionConfig.isNullOrEmpty()) return false

        var ins: InputStream? = null
        try {
            token = HexUtil.encrypt(appContext, connectionConfig)
            // Results of an earlier parse are dropped. A document that fails midway keeps the
            // characteristics that closed before the failure.
            characteristics.clear()

            val utf8encoded = connectionConfig!!.toByteArray(Charsets.UTF_8)
            ins = ByteArrayInputStream(utf8encoded)

            val parser = Xml.newPullParser()
            // With namespaces off, tag and attribute names are matched exactly as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser read it from the XML declaration. The bytes are
            // UTF-8.
            parser.setInput(ins, null)
            // Moves to the root start tag. A document that begins with text throws here, and parse
            // returns false.
            parser.nextTag()
            return parseDocument(parser)
        } catch (e: Exception) {
            Logger.error(TAG, e)

        } finally {
            if (ins != null) {
                try {
                    ins.close()

                } catch (e: IOException) {
                    Logger.error(TAG, e)
                }

            }
        }
        return false
    }

    /**
     * Gets the parameters of a characteristic as a [JSONObject]
     *
     * @param type  the characteristic type
     * @param appId the appProvisionId of this characteristic
     * @return the parameter data as JSON, or null if it wasn't found
     */
    fun buildJson(type: String, appId: String): JSONObject? {
        if (type.isEmpty()) return null
        val parms = findCharacteristic(type, appId) ?: return null
        val out = JSONObject()
        for (entry in parms.entries) {
            try {
                val key = entry.key
                var value = entry.value
                // startTag stores "token" values encrypted, so they are decrypted only on the way
                // out.
                if ("token" == key) {
                    value = HexUtil.decrypt(appContext, value)
                }

                out.put(key, value)

            } catch (e: JSONException) {
                Logger.error(TAG, e)
            }

        }
        return out
    }

    /**
     * Returns one parameter, decrypting "token". Returns null when the key is empty, no
     * characteristic matches, or the match lacks the key.
     */
    fun getParm(type: String, appId: String?, key: String): String? {
        if (key.isEmpty()) return null

        val parms = findCharacteristic(type, appId)
        return if (parms != null && parms.containsKey(key)) {
            var value = parms[key]
            if ("token" == key) {
                value = HexUtil.decrypt(appContext, value)
            }

            value
        } else {
            null
        }

    }

    /**
     * Represents a `<characteristic>` element in an XML connection config
     */
    internal class Characteristic(
        var type: String? = null,
        var parms: HashMap<String, String> = HashMap()
    )

    /**
     * Finds the characteristic whose type matches the supplied parameter and,
     * if applicable, whose parameters include a specific application ID
     *
     * @param type  the characteristic type
     * @param appId the application ID
     * @return the found characteristic's parameters, or null if not found
     */
    private fun findCharacteristic(type: String, appId: String?): Map<String, String>? {
        if (type.isEmpty()) return null

        /**
         * The first characteristic of the type wins. A null or empty appId skips the AppID check.
         * Type matching is case-sensitive, unlike tag names.
         */
        for (c in characteristics) {
            if (c.type == type) {
                val parms = c.parms
                if (!appId.isNullOrEmpty() && parms["AppID"] != appId) {
                    continue
                }

                return parms
            }
        }

        return null
    }

    private fun endCharacteristic(parser: XmlPullParser) {
        // Only a closing characteristic tag adds the pending entry. Other end tags do nothing.
        if (CHARACTERISTIC_TAG.equals(parser.getName(), ignoreCase = true)) {
            if (pendingCharacteristic != null) {
                characteristics.add(pendingCharacteristic!!)
            }
            pendingCharacteristic = null
        }
    }

    /**
     * Parses the entire XML document
     *
     * @param parser the XML parser
     * @return true if parsing was successful, false otherwise
     */
    private fun parseDocument(parser: XmlPullParser): Boolean {
        var eventType: Int
        try {
            eventType = parser.eventType
        } catch (e: Exception) {
            Logger.error(TAG, e)
            return false
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                when (eventType) {
                    // An exception from a handler ends the parse with false.
                    XmlPullParser.START_TAG -> startTag(parser)
                    XmlPullParser.END_TAG -> endCharacteristic(parser)
                    else -> {
                        // other events are skipped
                    }

                }

            } catch (e: Exception) {
                Logger.error(TAG, e)
                return false
            }

            try {
                eventType = parser.next()
            } catch (e: XmlPullParserException) {
                // a malformed event ends the parse with false
                Logger.error(TAG, e)
                return false
            } catch (e: Exception) {
                Logger.error(TAG, e)
                return false
            }

        }

        return true
    }

    private fun startTag(parser: XmlPullParser) {
        val name = parser.getName()
        if (CHARACTERISTIC_TAG.equals(name, ignoreCase = true)) {
            // A new characteristic start replaces any pending one that has not been closed yet.
            pendingCharacteristic = Characteristic(parser.getAttributeValue(null, TYPE_ATTR))
            return
        }

        if (PARM_TAG.equals(name, ignoreCase = true)) {
            val key = parser.getAttributeValue(null, NAME_ATTR)
            var value = parser.getAttributeValue(null, VALUE_ATTR)

            if ("token" == key) {
                value = HexUtil.encrypt(appContext, value)
            }

            // Parms outside a characteristic are dropped. A repeated name keeps the last value.
            pendingCharacteristic?.parms?.put(key, value)
        }
    }

    companion object {
        private val TAG = "SMF_" + CharacteristicParser::class.java.simpleName

        private const val CHARACTERISTIC_TAG = "characteristic"
        private const val PARM_TAG = "parm"
        private const val TYPE_ATTR = "type"
        private const val NAME_ATTR = "name"
        private const val VALUE_ATTR = "value"


    }
}
