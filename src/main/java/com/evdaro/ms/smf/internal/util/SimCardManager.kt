/*
 * Gives the app access to files and authentication on the device's SIM through Android's
 * TelephonyManager. Commands go out as hex-string APDUs, and each reply is judged by its trailing
 * status word. One instance from getInstance is shared, and its card-facing methods are
 * synchronized on it, so card exchanges from different threads run one at a time. The file readers
 * open a logical channel to an application ID, select a file, parse the returned control
 * parameters with parseFileControlParams, and then read a record or binary data, closing the
 * channel in a finally block. Before touching the card, most entry points require a permission or
 * carrier check, a matching configured package name and an inserted card.
 */
package com.evdaro.ms.smf.internal.util

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.SparseArray

/**
 * Only getInstance constructs this class. It keeps the application context and a TelephonyManager
 * that may be null; when it is null, every card-facing method returns false or null without
 * sending anything.
 */
internal class SimCardManager private constructor(context: Context) {

    /** SELECT 응답에서 파싱한 File Control Parameters */
    internal class FileControlParams {
        /**
         * Maps a tag to its decoded value. parseFileControlParams stores an Int for 0x80, the raw
         * ByteArray for 0x82 and a hex String for 0x83, and the getters below cast on exactly that
         * assumption.
         */
        val values = SparseArray<Any>()

        // File descriptor 첫 바이트의 0x02 비트가 설정되어 있는지 (레코드 단위로 읽는 파일).
        val isRecordBased: Boolean
            get() {
                // A missing or empty descriptor counts as not record-based, so such a file takes
                // the binary path in readFileData.
                val fileDescriptor = values[TAG_FILE_DESCRIPTOR] ?: return false
                val fileDescByte = fileDescriptor as ByteArray
                if (fileDescByte.isEmpty()) return false

                // Example: a first byte of 0x42 gives 0x42 and 0x02 = 0x02, so the result is true;
                // a first byte of 0x41 gives 0, so the result is false.
                return (fileDescByte[0].toInt() and 0xFF and 0x02) == 0x02
            }

        val fileSize: Int
            get() {
                // This is 0 when the template carried no size tag. The cast holds only because the
                // parser stores this tag as an Int.
                val fileSize = values[TAG_FILE_SIZE] ?: return 0
                return fileSize as Int
            }

        /**
         * SparseArray.put replaces an existing entry, so a tag repeated in the template keeps its
         * last value.
         */
        fun put(tag: Int, value: Any) {
            values.put(tag, value)
        }

        companion object
    }

    private val appContext: Context = context.applicationContext
    private val mTelephonyManager: TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    // ============================================================
    // REGION: SELECT / AUTH
    // ============================================================
    /**
     * @param dfName 빈 값이면 기본-채널로, 값이 있으면 명시 AID가 있는 논리-채널을 추출.
     * @param fullPath 선택할 파일 경로; 길이가 4의 배수인 16진문자열이어야 함.
     *
     * @return 모든 SELECT 가 성공하면 true
     */
    // 파일 SELECT
    @Synchronized
    fun selectFileByPath(dfName: String, fullPath: String): Boolean {

        val telephonyManager = mTelephonyManager ?: return false

        // Four gates must all pass before any channel is opened: the permission or carrier check,
        // the package-name match, a present card and a path made only of whole 4-hex-digit IDs.
        if (!SmfPackageChecker.hasPermissionOrCarrier(
                appContext,
                Manifest.permission.MODIFY_PHONE_STATE,
                true
            )
        ) return false

        // SMF_PACKAGE_NAME이 값이 있을 때: function 을 수행하는 App의 PACKAGE NAME이 SMF_PACKAGE_NAME과 일치해야 함.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(appContext)
        val needSamePackageNameOnly = (!smfPackageName.isNullOrEmpty() && smfPackageName != appContext.packageName)
        if (needSamePackageNameOnly) return false

        if (!telephonyManager.hasIccCard()) return false
        // Each file ID is 4 hex digits. So "3F007F10" (length 8) passes, while "3F007F1" is
        // rejected before any APDU is sent.
        if (fullPath.isEmpty() || fullPath.length % 4 != 0) return false

        var channel: Int = -1
        try {
            // 1. 명시된 AID가 있다면 -> 해당 AID의 논리-채널을 추출하여 session으로 사용.
            // 2. 명시된 AID가 없다면 -> 기본 채널을 session으로 사용.
            if (dfName.isNotEmpty()) {
                val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    telephonyManager.iccOpenLogicalChannel(
                        dfName,
                        0x00
                    )
                } else {
                    @Suppress("Deprecation")
                    telephonyManager.iccOpenLogicalChannel(dfName)
                }

                if (openChannelResponse == null) return false
                // The channel is stored at once so that finally closes it even when the select
                // response below is rejected.
                channel = openChannelResponse.channel

                // selectResponse is raw bytes ending in the status word. Converting it to hex lets
                // isStatusOk check it the same way as the transmit replies.
                val response = HexUtil.toHex(openChannelResponse.selectResponse)
                if (!isStatusOk(response)) return false
            }

            // filePath는 4글자씩 끊어서 해당 최상위 파일부터 하위파일을 순차적으로 SELECT
            var start = 0
            // SELECT_P2_FILE_ID (4) is reused here as the number of hex characters per file ID,
            // which is two bytes per SELECT.
            var chunkLength = SELECT_P2_FILE_ID;
            var p2 = SELECT_P2_NO_RESPONSE
            // Trace for "3F007F10": the first SELECT sends "3F00" with Lc 2, then start becomes 4
            // and "7F10" is sent, then start reaches 8 and the loop ends. Any non-OK status stops
            // the walk and returns false.
            while (start < fullPath.length) {
                val fileId = fullPath.substring(
                    start,
                    Math.min(fullPath.length, start + chunkLength)
                )

                // With no logical channel, the SELECT goes out on the basic channel with P2 0x00.
                // The logical-channel branch uses P2 0x0C instead.
                val response = if (channel == -1) {
                    // 논리-채널이 없으면 기본 채널로 수행.
                    telephonyManager.iccTransmitApduBasicChannel(
                        0x00,
                        INS_SELECT,
                        0x00,
                        0x00,
                        fileId.length / 2,
                        fileId
                    )
                }
                else {
                    telephonyManager.iccTransmitApduLogicalChannel(
                        channel,
                        0x00,            // CLA
                        INS_SELECT,    // INS
                        0x00,            // P1
                        p2,              // P2: No response required
                        fileId.length / 2,   // LC: half of length
                        fileId               // DATA
                    )
                }

                if (!isStatusOk(response)) return false
                start += chunkLength
            }
            return true
        } catch (e: Exception) {
            // Any exception from the telephony calls is logged and turned into false. The finally
            // block still closes an opened channel.
            Logger.e(LOG_TAG, e)
            return false
        } finally {
            // 채널 열기는 반드시 close하도록 한다. 실패시에도.
            if (channel != -1) {
                telephonyManager.iccCloseLogicalChannel(channel)
            }
        }

    }

    /**
     * Sends the STATUS command (CLA 0x80, INS 0xF2) on the basic channel, which is how a terminal
     * polls the card so that it can hand over pending proactive data. True when the card answers OK.
     */
    @Synchronized
    fun poll(): Boolean {
        val telephonyManager = mTelephonyManager ?: return false
        return try {
            // The command carries P3 0 and no data. Unlike the other methods, no permission,
            // package or card check runs first, and any exception is logged and becomes false.
            isStatusOk(telephonyManager.iccTransmitApduBasicChannel(0x80, 0xF2, 0x00, 0x00, 0x00, ""))
        } catch (e: Exception) {
            Logger.e(LOG_TAG, e)
            false
        }
    }

    // SIM AUTH
    @Synchronized
    fun runAuthentication(rand: String?): String? {
        val telephonyManager = mTelephonyManager ?: return null

        // This returns null when there is no card, when the privileged-state permission check
        // fails, or on any exception. Otherwise it returns the framework's answer as is, which may
        // itself be null.
        if (!telephonyManager.hasIccCard()) return null

        try {
            if (SmfPackageChecker.hasPermissionOrCarrier(
                    appContext,
                    "android.permission.READ_PRIVILEGED_PHONE_STATE",
                    true
                )
            ) {
                // From API 24, the public getIccAuthentication is called with the USIM app type
                // and the EAP-AKA auth type, and rand is forwarded unchanged.
                @Suppress("Deprecation")
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    telephonyManager.getIccAuthentication(
                        TelephonyManager.APPTYPE_USIM,
                        TelephonyManager.AUTHTYPE_EAP_AKA,
                        rand
                    )
                } else {
                    // 숨겨진 API를 리플렉션으로 호출: appType = PhoneConstants.APPTYPE_USIM
                    @Suppress("Deprecation", "DiscouragedPrivateApi")
                    val clazz = Class.forName("com.android.internal.telephony.PhoneConstants")
                    // Below API 24, the app type is read from a hidden constant by reflection and
                    // passed to getIccSimChallengeResponse. A missing class, field or method
                    // throws into the catch and ends in null.
                    @Suppress("Deprecation")
                    val apptype = clazz.getField("APPTYPE_USIM").getInt(null)
                    val method = telephonyManager.javaClass.getMethod(
                        "getIccSimChallengeResponse",
                        Integer.TYPE,
                        String::class.java
                    )
                    method.invoke(telephonyManager, apptype, rand) as String
                }
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, e)
        }
        return null
    }

    // ============================================================
    // REGION: FILE ACCESSOR
    // ============================================================

    /**
     * AID값과 파일 ID값을 맞추면 실제 파일의 내용을 return하는 프로그램
     *
     * @param aid
     * @param fileId
     * @return 실제 파일 내용
     */
    @Synchronized
    fun readFile(aid: String, fileId: String): String? {
        // Passing -1 makes readFileData read record 1 of a record file. Binary files ignore the
        // record number.
        return readFileData(aid, fileId, -1)
    }


    /**
     * AID값과 파일 ID값을 맞추면 실제 파일의 내용을 return하는 프로그램
     *
     * @param aid
     * @param fileId
     * @param recordNumber 레코드 파일에서 읽을 레코드 번호. 음수이면 1번째 RECORD를 읽음.
     * @return 실제 파일 내용
     */
    @Synchronized
    fun readFileData(aid: String, fileId: String, recordNumber: Int): String? {
        // Unlike selectFileByPath, an AID is required here because the file is selected inside
        // that application's logical channel.
        if (aid.isEmpty() || fileId.isEmpty()) return null

        val telephonyManager = mTelephonyManager ?: return null

        if (!SmfPackageChecker.hasPermissionOrCarrier(
                appContext,
                Manifest.permission.MODIFY_PHONE_STATE,
                true
            )
        ) return null

        // SMF_PACKAGE_NAME이 값이 있을 때: function 을 수행하는 App의 PACKAGE NAME이 SMF_PACKAGE_NAME과 일치해야 함.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(appContext)
        val needSamePackageNameOnly = (!smfPackageName.isNullOrEmpty() && smfPackageName != appContext.packageName)
        if (needSamePackageNameOnly) return null

        if (!telephonyManager.hasIccCard()) return null

        // channel stays -1 until a channel is actually opened, and the finally block relies on
        // that to decide whether to close.
        var channel: Int = -1
        var result: String? = null
        try {
            // Open AID channel
            val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.iccOpenLogicalChannel(
                    aid,
                    0x00
                )
            } else {
                @Suppress("Deprecation")
                telephonyManager.iccOpenLogicalChannel(aid)
            }

            if (openChannelResponse == null) return null
            channel = openChannelResponse.channel

            var response = HexUtil.toHex(openChannelResponse.selectResponse)
            // The next SELECT by file ID uses P2 0x04 to ask for the FCP template that
            // parseFileControlParams needs. Lc is the ID length in bytes, for example 2 for
            // "6F07".
            if (!isStatusOk(response)) return null

            // SELECT with ID (a.k.a. SELECT EF ID)
            response = telephonyManager.iccTransmitApduLogicalChannel(
                channel,
                0x00,
                INS_SELECT,
                0x00,
                SELECT_P2_FCP,
                fileId.length / 2,
                fileId
            )

            // only 61XX or 6CXX available
            if (response.isNotEmpty() && response.length == 4) {
                // A reply of exactly 4 characters holds only a status word. Example "6120": GET
                // RESPONSE is sent with Le 0x20 (32) to fetch the FCP bytes. A 6CXX reply makes it
                // send the same SELECT once more, and any other status falls through to the check
                // below.
                val statusBytes = HexUtil.hexToBytes(response)
                if (statusBytes != null && statusBytes.size >= 2) {
                    if (statusBytes[0].toInt() == 0x61) {
                        // GET RESPONSE (P3 – response length)
                        response = telephonyManager.iccTransmitApduLogicalChannel(
                            channel,
                            0x00,
                            INS_GET_RESPONSE,
                            0x00,
                            0x00,
                            statusBytes[1].toInt() and 0xFF,
                            null
                        )
                    } else if (statusBytes[0].toInt() == 0x6C) {
                        // RE-SELECT
                        response = telephonyManager.iccTransmitApduLogicalChannel(
                            channel,
                            0x00,
                            INS_SELECT,
                            0x00,
                            SELECT_P2_FCP,
                            fileId.length / 2,
                            fileId
                        )
                    }
                }
            }


            if (!isStatusOk(response)) return null

            // Null means the reply did not start with tag 0x62 or could not be parsed, and the
            // read then ends with null.
            val fcp = parseFileControlParams(response)
            if (fcp == null) return null

            if (fcp.isRecordBased) { // Records
                val fileDescriptor = fcp.values[TAG_FILE_DESCRIPTOR] as ByteArray?

                val recordLength = if (fcp.isRecordBased && (fileDescriptor != null) && (fileDescriptor.size >= 5)) {
                    fileDescriptor[4].toInt() and 0xFF
                } else {
                    0x00
                }

                val numberOfRecord = if (fcp.isRecordBased && (fileDescriptor != null) && (fileDescriptor.size >= 4)) {
                    HexUtil.toHex(fileDescriptor.copyOfRange(2, 4)).toInt(16)
                } else {
                    0x00
                }

                // Negative record numbers map to record 1. For example, -1 gives P1 0x01 and 3
                // gives P1 0x03. Only that one record is read, with P2 0x04 and Le 0.
                val recordId = if (recordNumber < 0) 0x01 else recordNumber
                response = telephonyManager.iccTransmitApduLogicalChannel(
                    channel,
                    0x00,
                    INS_READ_RECORD, // INS
                    recordId,       // P1 (record 번호는 1개만 읽기)
                    SELECT_P2_FILE_ID, // P2
                    0x00,           // LC
                    null
                )
            } else { // Binary
                // This reads the whole file from offset 0 in chunks of at most 0xFF bytes, using
                // fileSize as the total length. fileSize is 0 when the FCP had no 0x80 tag.
                val data = StringBuilder()
                var readOffset = 0
                do {
                    // Example with fileSize 600: the chunks are 255 at offset 0, 255 at offset 255
                    // and 90 at offset 510. Offset 510 is 0x01FE, so P1 is 0x01 and P2 is 0xFE.
                    // The high byte is masked to 7 bits, which keeps P1's top bit clear.
                    val chunk = Math.min(fcp.fileSize - readOffset, 0xFF)
                    response = telephonyManager.iccTransmitApduLogicalChannel(
                        channel,
                        0x00,
                        INS_READ_BINARY, // INS
                        (readOffset shr 8) and 0x7F, // offset high byte
                        readOffset and 0xFF,         // offset low byte
                        chunk, // LC
                        null
                    )
                    if (!isStatusOk(response)) break
                    // The 4-character status word is stripped from each chunk before appending, so
                    // data holds only file bytes.
                    data.append(response.substring(0, response.length - 4))
                    readOffset += chunk
                } while (readOffset < fcp.fileSize)
                // The last OK status word is appended back so the shared check below sees a normal
                // reply. If a chunk failed, response keeps that failing status and result stays
                // null.
                if (isStatusOk(response)) {
                    response = data.append(response.substring(response.length - 4)).toString()
                }
            }

            if (isStatusOk(response)) {
                // The status word is dropped, so "A1B29000" yields "A1B2".
                result = response.substring(0, response.length - 4)
            }

        } catch (e: java.lang.Exception) {
            Logger.e(LOG_TAG, e)
            return null
        } finally {
            // 채널 열기는 반드시 close하도록 한다. 실패시에도.
            if (channel > 0) {
                telephonyManager.iccCloseLogicalChannel(channel)
            }
        }

        return result
    }

    @Synchronized
    fun readSimFile(fileId: Int, filePath: String): String? {
        // This path uses iccExchangeSimIO with a numeric file ID and a path string instead of a
        // logical channel, so there is nothing to close afterward.
        val telephonyManager = mTelephonyManager ?: return null

        if (!SmfPackageChecker.hasPermissionOrCarrier(
                appContext,
                Manifest.permission.MODIFY_PHONE_STATE,
                true
            )
        ) return null

        // SMF_PACKAGE_NAME이 값이 있을 때: function 을 수행하는 App의 PACKAGE NAME이 SMF_PACKAGE_NAME과 일치해야 함.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(appContext)
        val needSamePackageNameOnly = (!smfPackageName.isNullOrEmpty() && smfPackageName != appContext.packageName)
        if (needSamePackageNameOnly) return null

        if (!telephonyManager.hasIccCard()) return null

        // Command 0xC0 with P3 15 fetches the file's response header. Bytes 2 and 3 of that header
        // are taken as the file length.
        val selectDfResponse = telephonyManager.iccExchangeSimIO(
            fileId,
            INS_GET_RESPONSE,
            0x00,
            0x00,
            READ_LENGTH_BYTES,
            filePath
        ) ?: return null

        if (!isStatusOk(HexUtil.toHex(selectDfResponse))) return null

        // Infix calls evaluate left to right, so each byte is masked before the shift. Example:
        // bytes 0x01 and 0x2C give (1 shl 8) + 44 = 300, which becomes P3 of the READ BINARY
        // below.
        val dataLen: Int = (selectDfResponse[BYTE_INDEX_2].toInt() and 0xFF shl 8) + (selectDfResponse[BYTE_INDEX_3].toInt() and 0xFF)

        val readFileResponse = telephonyManager.iccExchangeSimIO(
            fileId,
            INS_READ_BINARY, // CMD == READ BINARY
            0x00,
            0x00,
            dataLen,
            filePath
        ) ?: return null

        if (!isStatusOk(HexUtil.toHex(readFileResponse))) return null

        // 마지막 2 bytes(상태 워드)는 제외
        return HexUtil.toHex(
            readFileResponse.copyOfRange(0, readFileResponse.size - 2)
        )
    }

    // ============================================================
    // REGION: ISIM

    @Synchronized
    fun isIsimPresent(): Boolean {
        val telephonyManager = mTelephonyManager ?: return false

        if (!SmfPackageChecker.hasPermissionOrCarrier(
                appContext,
                Manifest.permission.MODIFY_PHONE_STATE,
                true
            )
        ) return false

        // SMF_PACKAGE_NAME이 값이 있을 때: function 을 수행하는 App의 PACKAGE NAME이 SMF_PACKAGE_NAME과 일치해야 함.
        val smfPackageName = SmfPackageChecker.getSmfPackageName(appContext)
        val needSamePackageNameOnly = (!smfPackageName.isNullOrEmpty() && smfPackageName != appContext.packageName)
        if (needSamePackageNameOnly) return false

        if (!telephonyManager.hasIccCard()) return false

        var channel = -1
        try {
            // Open ISIM channel
            val openChannelResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This opens a logical channel to the fixed isimAid. The result is true only if
                // both that select response and the following command end in an OK status.
                telephonyManager.iccOpenLogicalChannel(isimAid, 0x00)
            } else {
                @Suppress("Deprecation")
                telephonyManager.iccOpenLogicalChannel(isimAid)
            }

            if (openChannelResponse == null) return false
            val status = openChannelResponse.status
            channel = openChannelResponse.channel

            val initResponse = HexUtil.toHex(openChannelResponse.selectResponse)
            // Next, INS 0xA2 is sent with Lc 1 and data "02", and its status word alone decides
            // the return value.
            if (!isStatusOk(initResponse)) return false

            // SEEK
            val response = telephonyManager.iccTransmitApduLogicalChannel(
                channel,
                0x00,           // CLA
                INS_SEEK,    // INS
                0x00,           // P1
                0x00,           // P2
                0x01,           // LC
                "02"            // DATA
            )

            return isStatusOk(response)
        } catch (e: java.lang.Exception) {
            Logger.e(LOG_TAG, e)
            return false
        } finally {
            // 채널 열기는 반드시 close하도록 한다. 실패시에도.
            if (channel >= 0) {
                telephonyManager.iccCloseLogicalChannel(channel)
            }
        }
    }

    // ============================================================
    // REGION: UTIL

    companion object SimCardManagerCompanion {

        /**
         * This evaluates to "SMF_SimCardManager".
         */
        private val LOG_TAG: String = "SMF_" + SimCardManager::class.java.simpleName

        @Volatile
        private var instance: SimCardManager? = null

        /**
         * Examples: "6F0A9000" and a bare "9001" are OK. "6A82", "6120", null, "" and "900" are
         * not, so 61XX and 6CXX replies count as failure here.
         */
        fun isStatusOk(response: String?): Boolean {
            // No response (nothing was read)
            if (response.isNullOrEmpty()) return false

            // less than 4 character response
            if (response.length < 4) return false

            // 마지막 4글자가 상태 워드
            val statusCode = response.substring(response.length - 4)

            if (statusCode.isEmpty()) return false

            // 9000 또는 9001이면 성공
            return (statusCode == "9000") || (statusCode == "9001")
        }

        // TLV 형식의 FCP 템플릿(62 L [T L V]...)을 파싱한다.
        fun parseFileControlParams(response: String?): FileControlParams? {
            if (response.isNullOrEmpty()) return null

            try {
                val bytes = HexUtil.hexToBytes(response)
                if (bytes != null && bytes.isNotEmpty()) {
                    if (bytes[0].toInt() != TAG_FCP_TEMPLATE) return null

                    val fcp = FileControlParams()
                    // templateLength limits the tag walk, so any status word that follows the
                    // template is never parsed as a tag.
                    val templateLength = bytes[1].toInt() and 0xFF
                    val body = java.util.Arrays.copyOfRange(bytes, 2, bytes.size)

                    // Trace for "620782024121800110" followed by "9000": the body starts at 82.
                    // Tag 0x82 with length 2 stores [0x41, 0x21] and moves offset to 4. Tag 0x80
                    // with length 1 stores the size 0x10 (16) and moves offset to 7. The loop then
                    // stops at templateLength 7.
                    var offset = 0
                    while (offset < templateLength && offset < body.size) {
                        val lengthIndex = offset + 1
                        val tag = body[offset].toInt() and 0xFF
                        // If the length byte falls outside the template, offset becomes
                        // lengthIndex, which also fails the loop test and ends the walk.
                        if (lengthIndex < templateLength && lengthIndex < body.size) {
                            val valueIndex = lengthIndex + 1
                            val valueLength = body[lengthIndex].toInt() and 0xFF
                            offset = valueIndex + valueLength
                            if (offset <= templateLength && offset <= body.size) {
                                val value = ByteArray(valueLength)
                                System.arraycopy(body, valueIndex, value, 0, valueLength)
                                // Only these three tags are kept; any other tag is stepped over.
                                // For 0x80, a value of 01 2C is stored as 300.
                                when (tag) {
                                    TAG_FILE_SIZE -> fcp.put(tag, HexUtil.toHex(value).toInt(16))
                                    TAG_FILE_DESCRIPTOR -> fcp.put(tag, value)
                                    TAG_FILE_IDENTIFIER -> fcp.put(tag, HexUtil.toHex(value))
                                }
                                continue
                            }
                            // 값이 템플릿 범위를 벗어나면 건너뜀
                            offset = valueIndex
                            continue
                        }
                        offset = lengthIndex
                    }
                    return fcp
                }
            } catch (e: Exception) {
                // 파싱 실패 시 null 반환
            }
            // Exceptions are swallowed and also lead here. For example, a one-byte reply of "62"
            // fails on bytes[1] and returns null.
            return null
        }

        @JvmStatic
        fun getInstance(context: Context): SimCardManager {
            // This uses double-checked locking. Only the first caller's application context is
            // ever used, and contexts from later calls are ignored.
            val instance1 = instance
            if (instance1 != null) return instance1
            return synchronized(this) {
                val instance1 = instance
                return@synchronized instance1 ?: SimCardManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        private const val TAG_FCP_TEMPLATE: Int = 0x62   // File Control Parameters (File Template)
        private const val TAG_FILE_SIZE: Int = 0x80   // bytes
        private const val TAG_FILE_DESCRIPTOR: Int = 0x82   // file descriptor
        private const val TAG_FILE_IDENTIFIER: Int = 0x83   // EF ID

        private const val BYTE_INDEX_2 = 2
        private const val BYTE_INDEX_3 = 3

        private const val usimAid: String = "A00000003053F11083050101505256"
        private const val usimAidAlt: String = "A00000003053F11083050101525354"
        private const val isimAid: String = "A00000003044F11566630101434931"


        private const val INS_SEARCH_RECORD: Int = 0xA1
        private const val INS_SEEK: Int = 0xA2
        private const val INS_ACTIVATE_FILE: Int = 0xA3
        private const val INS_SELECT: Int = 0xA4
        private const val INS_READ_BINARY: Int = 0xB0
        private const val INS_READ_RECORD: Int = 0xB2
        private const val INS_GET_RESPONSE: Int = 0xC0

        private const val SELECT_P2_FCP: Int = 0x04
        private const val SELECT_P2_NO_RESPONSE: Int = 0x0C
        /**
         * This value does two jobs: it is the chunk length in selectFileByPath and the P2 of READ
         * RECORD in readFileData.
         */
        private const val SELECT_P2_FILE_ID: Int = 0x04

        /**
         * This is used only as P3 of the 0xC0 command in readSimFile. It covers bytes 2 and 3,
         * which are read as the file length there.
         */
        private const val READ_LENGTH_BYTES: Int = 0x0F

        private const val FILE_ID_DEFAULT: Int = (0x01F0)
    }
}
