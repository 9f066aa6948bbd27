package org.evvaza.evvaza.ble

/** Characteristic property bits, as named in the core specification. */
object GattProps {
    private val bits = listOf(
        0x01 to "BROADCAST", 0x02 to "READ", 0x04 to "WRITE_NO_RESP", 0x08 to "WRITE",
        0x10 to "NOTIFY", 0x20 to "INDICATE", 0x40 to "SIGNED_WRITE", 0x80 to "EXTENDED",
    )

    fun describe(props: Int): String =
        bits.filter { props and it.first != 0 }.joinToString("|") { it.second }.ifEmpty { "none" }
}
