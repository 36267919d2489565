package com.evdaro.ms.smf.internal.util

/**
 * Reads a byte array as a stream of bits, most significant bit first.
 */
internal class BitwiseInputStream(private val buf: ByteArray) {
    private var pos = 0
    private val end = buf.size * 8

    /**
     * The next [bits] bits (at most 32) as an unsigned number; throws when fewer are left.
     */
    fun readBits(bits: Int): Int {
        if (bits < 0 || bits > 32 || pos + bits > end) {
            throw IndexOutOfBoundsException("cannot read $bits bits at $pos of $end")
        }
        var value = 0
        for (i in 0 until bits) {
            val bit = (buf[(pos + i) ushr 3].toInt() ushr (7 - ((pos + i) and 7))) and 1
            value = (value shl 1) or bit
        }
        pos += bits
        return value
    }

    fun skipBits(bits: Int) {
        if (bits < 0 || pos + bits > end) {
            throw IndexOutOfBoundsException("cannot skip $bits bits at $pos of $end")
        }
        pos += bits
    }
}
