/*
 * Parses an Apple manufacturer-data payload as a run of type-length-value entries, appending one
 * text line per entry to out and privacy or tracker findings to ins. A fixed table maps type bytes
 * to display names and optional privacy notes, and unknown types are shown by hex code. iBeacon
 * entries are further broken into UUID, major, minor and measured power. The caller owns both
 * lists, which decode only appends to.
 */
package org.evvaza.evvaza.gap

object AppleContinuity {
    // Per-type name + privacy note.
    private data class Kind(val name: String, val privacy: String?)

    /**
     * Keyed by the type byte read as unsigned; a null privacy note means no insight is added for
     * that type.
     */
    private val kinds = mapOf(
        0x02 to Kind("iBeacon", null),
        0x03 to Kind("AirPrint", null),
        0x05 to Kind(
            "AirDrop",
            "AirDrop advertisements carry short hashes of the sender's contact " +
                "identifiers (phone/email); published research shows these can be matched against known numbers."
        ),
        0x06 to Kind("HomeKit", null),
        0x07 to Kind(
            "Proximity Pairing (AirPods / Beats)",
            "Reveals the accessory model and battery/case state to anyone nearby."
        ),
        0x08 to Kind("\"Hey Siri\"", null),
        0x09 to Kind("AirPlay Target", null),
        0x0A to Kind("AirPlay Source", null),
        0x0B to Kind("Magic Switch (Apple Watch)", null),
        0x0C to Kind("Handoff", "Changes as the user switches activity between Apple devices."),
        0x0D to Kind("Wi-Fi Settings / Tethering Target", null),
        0x0E to Kind(
            "Instant Hotspot / Tethering Source",
            "Hotspot source advertisements can include battery and cellular signal state."
        ),
        0x0F to Kind(
            "Nearby Action",
            "Sent during actions such as Wi-Fi password sharing or setting up a new device."
        ),
        0x10 to Kind(
            "Nearby Info",
            "Encodes device activity state (e.g. screen on/off, in a call); " +
                "changes in this message track what the user is doing."
        ),
        0x12 to Kind(
            "Find My (offline finding)",
            "Offline-finding beacon: an AirTag or a Find My device separated from its owner."
        )
    )

    fun decode(p: ByteArray, out: MutableList<String>, ins: MutableList<Insight>) {
        var off = 0
        var any = false
        // Each entry needs at least a type byte and a length byte, so a single trailing byte ends
        // the loop without any output.
        while (off + 2 <= p.size) {
            val type = p[off].u()
            val len = p[off + 1].u()
            // If the declared length runs past the end, for example length 10 with 5 bytes left, a
            // truncation line is emitted and parsing stops.
            if (off + 2 + len > p.size) {
                out += "  Continuity 0x%02X: declared length %d exceeds payload (truncated)".format(type, len)
                break
            }
            // Value bytes exclude the two header bytes; a zero length yields an empty array, shown
            // as (empty).
            val v = p.copyOfRange(off + 2, off + 2 + len)
            val kind = kinds[type]
            val name = kind?.name ?: "type 0x%02X".format(type)
            out += "  Continuity $name: ${v.hex().ifEmpty { "(empty)" }}"
            any = true

            if (type == 0x02) iBeacon(v, out, ins) // named above; now decode fields
            // The note depends on a table entry, so unknown types never produce a privacy note.
            if (kind?.privacy != null) ins += Insight(Severity.NOTE, "Apple ${kind.name}", kind.privacy)
            // Find My entries get both the table's privacy note and this separate warning.
            if (type == 0x12) ins += Insight(
                Severity.WARN, "Possible tracker: Find My device",
                "Offline-finding beacon seen. If this persists near you while its owner isn't, it may be a tracker."
            )

            // Skips the header and the value, so an entry with length 3 moves off forward by 5.
            off += 2 + len
        }
        // No complete TLV parsed from a non-empty payload
        if (!any && p.isNotEmpty()) out += "  (not Continuity TLV format)"
    }

    private fun iBeacon(v: ByteArray, out: MutableList<String>, ins: MutableList<Insight>) {
        // Needs 16 UUID bytes, two 2-byte fields and one power byte; shorter values get only the
        // generic line from decode.
        if (v.size < 21) return
        // The 16 bytes become 32 hex characters, split 8-4-4-4-12 into the usual UUID form.
        val uuid = v.copyOfRange(0, 16).hex().lowercase().let {
            "${it.substring(0,8)}-${it.substring(8,12)}-${it.substring(12,16)}-${it.substring(16,20)}-${it.substring(20)}"
        }
        val major = be(v, 16, 2)
        val minor = be(v, 18, 2)
        // Byte.toInt keeps the sign, so 0xC5 gives -59 dBm.
        val txdbm = v[20].toInt()
        out += "  iBeacon UUID=$uuid major=$major minor=$minor measuredPower=$txdbm dBm"
        ins += Insight(Severity.INFO, "iBeacon", "Static beacon identity: spoofable by anyone who copies UUID/major/minor.")
    }
}
