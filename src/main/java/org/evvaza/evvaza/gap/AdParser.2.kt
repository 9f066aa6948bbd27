package org.evvaza.evvaza.gap

/**
 * Two uppercase hex digits per byte with no separator, so bytes 0A FF give "0AFF".
 */
fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }

/** Unsigned little-endian integer from [n] bytes of [d] starting at [off]. */
fun le(d: ByteArray, off: Int, n: Int): Int {
    var v = 0
    // Walks from the last byte so it ends up most significant: bytes 34 12 give 0x1234.
    for (i in n - 1 downTo 0) {
        v = (v shl 8) or d[off + i].u()
    }
    return v
}

/** Unsigned big-endian integer from [n] bytes of [d] starting at [off]. */
fun be(d: ByteArray, off: Int, n: Int): Int {
    var v = 0
    for (i in 0 until n) {
        v = (v shl 8) or d[off + i].u()
    }
    return v
}

/** Address bytes in reverse order, colon-separated. */
fun mac(b: ByteArray): String = b.reversedArray().joinToString(":") { "%02X".format(it) }

/**
 * Masks off sign extension, or byte 0xFF would OR in as -1.
 */
fun Byte.u(): Int = this.toInt() and 0xff
