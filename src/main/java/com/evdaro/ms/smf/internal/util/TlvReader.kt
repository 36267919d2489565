/*
 * Walks tag-length-value records in a byte array, one record at a time. The constructor parses the
 * first header, and each next() moves to the byte after the current value and parses again. getTag
 * and getValue read the current record while it is valid, and return 0 or null once parsing has
 * stopped.
 */
package com.evdaro.ms.smf.internal.util

internal class TlvReader(
    private val mRecord: ByteArray,
    private val length: Int) {

    private val startOffset: Int = 0
    private var position: Int = 0
    private var valueOffset: Int = 0
    private var valueLength: Int = 0
    /**
     * This runs after the other fields are set, so parseHeader sees position 0. startOffset is
     * always 0.
     */
    private var valid: Boolean = parseHeader()

    fun getTag(): Int {
        if (!valid)
            return 0

        return mRecord[position].toUByte().toInt()
    }

    fun getValue(): ByteArray? {
        if (!valid)
            return null

        val value = ByteArray(valueLength)
        System.arraycopy(mRecord, valueOffset, value, 0, valueLength)

        return value
    }

    fun next(): Boolean {
        if (!valid)
            return false

        position = valueOffset + valueLength
        valid = parseHeader()

        return valid
    }

    private fun parseHeader(): Boolean {
        try {
            // A tag byte of 0 or 255 ends the walk.
            if (mRecord[position] == 0.toByte() || mRecord[position].toUByte().toInt() == 255) {
                return false
            }
            // A length byte below 128 is the length itself. 129 means the next byte holds it, so
            // 0x81 0xC8 gives 200 with the value starting at position+3. Any other long form is
            // rejected.
            if (mRecord[position + 1].toUByte().toInt() < 128) {
                valueLength = mRecord[position + 1].toUByte().toInt()
                valueOffset = position + 2
            } else if (mRecord[position + 1].toUByte().toInt() == 129) {
                valueLength = mRecord[position + 2].toUByte().toInt()
                valueOffset = position + 3
            } else {
                return false
            }

            // The value must end within the first length bytes. Reading past the array ends the
            // walk instead of throwing.
            return valueOffset + valueLength <= startOffset + length
        } catch (e: ArrayIndexOutOfBoundsException) {
            return false
        }
    }
}
