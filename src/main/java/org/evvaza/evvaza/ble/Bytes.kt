package org.evvaza.evvaza.ble

import org.evvaza.evvaza.gap.hex

fun ByteArray.toHex(): String = hex()

/** The bytes as text when every one is printable ASCII, else null. */
fun ByteArray.printableOrNull(): String? =
    if (isNotEmpty() && all { it in 0x20..0x7E }) String(this, Charsets.US_ASCII) else null
