package org.evvaza.evvaza.ble

/**
 * Optional active tests beyond the default READ + SUBSCRIBE probe.
 *
 * Write probes are OFF by default because they WRITE to the device: ECHO writes back
 * what was just read, COMMIT sends [probePayload].
 */
data class AuditOptions(
    val testRead: Boolean = true,
    val testSubscribe: Boolean = true,
    val echoWrite: Boolean = false,
    val writeProbe: WriteProbe = WriteProbe.OFF,
    val probePayload: ByteArray = byteArrayOf(0x00),
) {
    fun writeSummary(): String {
        val parts = buildList {
            if (echoWrite) add("echo")
            when (writeProbe) {
                WriteProbe.OFF -> Unit
                WriteProbe.COMMIT -> add("commit(${probePayload.toHex()})")
            }
        }
        // Enabled write tests are joined with "+", so echo plus COMMIT reads "echo+commit(...)";
        // with neither enabled the summary is "off" rather than blank.
        return parts.joinToString("+").ifEmpty { "off" }
    }
}
