/*
 * Walks a raw advertising payload as a chain of length-type-data records and turns each one into
 * an AdStructure with readable lines, while collecting Insight findings for the whole payload.
 * parse drives the walk, and decode dispatches on the type byte to helpers for flags, UUID lists,
 * service data, manufacturer data, Eddystone frames and appearance. Those helpers append to the
 * current structure's line list and to the shared findings list. Bytes are read unsigned through
 * u, and multi-byte fields through le or be. A length that overruns the payload ends the walk and
 * returns the unread tail.
 */
package org.evvaza.evvaza.gap

import java.util.Locale
import org.evvaza.evvaza.ble.BleUuids

/** Splits a raw BLE advertising payload into AD structures, readable lines and insights. */

object AdParser {

    /**
     * Null input gives an empty result with no remainder. Example: for 02 01 06 03 03 0F 18, the
     * first record has length 2, type 0x01 and data [06], and i moves to 3. The next has length 3,
     * type 0x03 and data [0F 18], and i reaches 7, which equals the size, so the loop ends with a
     * null remainder.
     */
    fun parse(raw: ByteArray?): AdParseResult {
        if (raw == null) return AdParseResult(emptyList(), emptyList(), null)
        val structures = mutableListOf<AdStructure>()
        val findings = mutableListOf<Insight>()

        var i = 0
        while (i < raw.size) {
            val len = u(raw[i])
            // A zero length byte ends the walk quietly: any bytes after it are dropped, with no
            // finding and no remainder.
            if (len == 0) break
            // A record takes 1+len bytes from offset i. With size 5, i=3 and len 2, the sum is 6 >
            // 5, so the record is malformed. The remainder starts at the length byte itself.
            if (i + 1 + len > raw.size) {
                // Keep the bytes that could not be parsed as the trailing remainder.
                findings += Insight(
                    Severity.WARN, "Malformed advertisement",
                    "AD length byte 0x%02X at offset %d runs past the end of the payload. Scanners that trust AD lengths can over-read here.".format(len, i),
                )
                return AdParseResult(structures, findings, raw.copyOfRange(i, raw.size))
            }
            val type = u(raw[i + 1])
            // The data skips the length and type bytes, so it holds len-1 bytes, and a length of 1
            // gives empty data.
            val data = raw.copyOfRange(i + 2, i + 1 + len)
            val lines = mutableListOf<String>()
            // Lines are collected per structure, but findings build up across every structure in
            // the payload.
            decode(type, data, lines, findings)
            structures += AdStructure(type, typeName(type), data, lines)
            i += 1 + len
        }
        return AdParseResult(structures, findings, null)
    }

    // ------- decoders -------

    private fun decode(type: Int, d: ByteArray, out: MutableList<String>, ins: MutableList<Insight>) {
        // Types with no branch here, or whose data fails a size guard, still become a structure
        // named by typeName but with no lines.
        when (type) {
            0x01 -> if (d.isNotEmpty()) decodeFlags(u(d[0]), out)
            0x02, 0x03 -> uuidList(d, 2, out, ins)
            0x04, 0x05 -> uuidList(d, 4, out, ins)
            0x06, 0x07 -> uuidList(d, 16, out, ins)
            0x08, 0x09 -> {
                val name = String(d, Charsets.UTF_8)
                out += "\"$name\""
                // Heuristic with four alternatives: a run of 6+ hex digits, a separator followed
                // by 4 hex digits at a word end, SN or S/N as a word, or 8+ decimal digits. For
                // example, "Buds-3F2A" matches the second alternative.
                if (Regex("[0-9A-Fa-f]{6,}|[-_ ][0-9A-Fa-f]{4}\\b|\\bS/?N\\b|[0-9]{8,}").containsMatchIn(name)) {
                    ins += Insight(Severity.NOTE, "Name may contain an identifier",
                        "Advertised name \"$name\" looks like it embeds a serial or MAC fragment. That makes the device trackable even if its address rotates.")
                }
            }
            // d[0] is printed as a signed byte, so 0xEC shows as -20.
            0x0A -> if (d.isNotEmpty()) out += "${d[0]} dBm (TX power at 0 m reference)"
            0x0D -> if (d.size >= 3) out += "Class of Device 0x%06X".format(le(d, 0, 3))
            0x10 -> if (d.size >= 8) {
                val src = le(d, 0, 2); val vid = le(d, 2, 2)
                val pid = le(d, 4, 2); val ver = le(d, 6, 2)
                out += "Device ID: source=%d vendor=0x%04X product=0x%04X version=0x%04X".format(src, vid, pid, ver)
            }
            0x12 -> if (d.size >= 4) {
                val min = le(d, 0, 2); val max = le(d, 2, 2)
                // Both fields count 1.25 ms units, so 0x0018 (24) gives 30.00 ms.
                out += "Preferred connection interval %.2f - %.2f ms".format(min * 1.25, max * 1.25)
            }
            0x14 -> uuidList(d, 2, out, ins, solicited = true)
            0x15 -> uuidList(d, 16, out, ins, solicited = true)
            0x16 -> serviceData(d, 2, out, ins)
            0x19 -> if (d.size >= 2) out += appearance(le(d, 0, 2))
            // The field counts 0.625 ms units, so 160 gives 100.00 ms.
            0x1A -> if (d.size >= 2) out += "Advertising interval %.2f ms".format(le(d, 0, 2) * 0.625)
            // The six address bytes arrive least-significant first, and mac reverses them. Bit 0
            // of the seventh byte selects random or public.
            0x1B -> if (d.size >= 7) out += "LE device address ${mac(d.copyOfRange(0, 6))} (${if (u(d[6]) and 1 == 1) "random" else "public"})"
            0x1C -> if (d.isNotEmpty()) out += when (u(d[0])) {
                0 -> "Peripheral only"; 1 -> "Central only"
                2 -> "Peripheral and Central (Peripheral preferred)"
                3 -> "Peripheral and Central (Central preferred)"
                else -> "Reserved role 0x%02X".format(u(d[0]))
            }
            0x1F -> uuidList(d, 4, out, ins, solicited = true)
            0x20 -> serviceData(d, 4, out, ins)
            0x21 -> serviceData(d, 16, out, ins)
            0x24 -> out += "URI: " + String(d, Charsets.UTF_8)
            0x29, 0x2A, 0x2B -> { out += "Bluetooth Mesh traffic"; ins += Insight(Severity.INFO, "Bluetooth Mesh node", "Device participates in a Mesh network (provisioning, beacons or messages).") }
            0x30 -> out += "Broadcast name: \"" + String(d, Charsets.UTF_8) + "\""
            0xFF -> manufacturer(d, out, ins)
            else -> Unit
        }
    }

    /**
     * Each set bit adds its label to one joined line. For example, 0x06 gives "LE General
     * Discoverable, BR/EDR Not Supported" and no dual-mode line.
     */
    private fun decodeFlags(f: Int, out: MutableList<String>) {
        val parts = listOf(0x01 to "LE Limited Discoverable", 0x02 to "LE General Discoverable",
            0x04 to "BR/EDR Not Supported", 0x08 to "LE + BR/EDR Controller", 0x10 to "LE + BR/EDR Host")
        out += parts.filter { f and it.first != 0 }.joinToString(", ") { it.second }
            .ifEmpty { "No flags set (non-discoverable)" }
        // Any value with bit 0x04 clear, including 0, adds this second line.
        if (f and 0x04 == 0) out += "Dual-mode: also reachable over Classic BR/EDR"
    }

    /**
     * Reads whole w-byte UUIDs only. With 5 bytes and w=2, it yields two UUIDs and ignores the
     * last byte.
     */
    private fun uuidList(d: ByteArray, w: Int, out: MutableList<String>, ins: MutableList<Insight>, solicited: Boolean = false) {
        var off = 0
        while (off + w <= d.size) {
            val u = uuid(d, off, w)
            out += (if (solicited) "solicits " else "") + BleUuids.label(u)
            BleUuids.riskNote(u)?.let { ins += Insight(Severity.WARN, "${BleUuids.label(u)} advertised", it) }
            off += w
        }
    }

    /**
     * The first w bytes are the UUID and the rest is the payload. Data shorter than w adds
     * nothing.
     */
    private fun serviceData(d: ByteArray, w: Int, out: MutableList<String>, ins: MutableList<Insight>) {
        if (d.size < w) return
        val u = uuid(d, 0, w)
        val payload = d.copyOfRange(w, d.size)
        out += "${BleUuids.label(u)}: ${hex(payload)}"
        BleUuids.riskNote(u)?.let { ins += Insight(Severity.WARN, "${BleUuids.label(u)} advertised", it) }
        // Only UUIDs that BleUuids.short16 reduces to a 16-bit string reach the sub-decoders
        // below, which compare lowercase hex.
        val short = BleUuids.short16(u) ?: return
        when (short) {
            "feaa" -> eddystone(payload, out)
            "fd6f" -> out += "Exposure Notification rolling identifier"
            "fe2c" -> if (payload.size == 3) {
                // Exactly three payload bytes are read big-endian as the model ID. Any other
                // length is reported as the account-key filter.
                val model = be(payload, 0, 3)
                out += "Fast Pair model ID 0x%06X (pairing mode)".format(model)
                ins += Insight(Severity.INFO, "Google Fast Pair in pairing mode", "Broadcasting its model ID, so any phone nearby can start pairing.")
            } else out += "Fast Pair account-key filter (not in pairing mode)"
            "fd5a" -> ins += Insight(Severity.NOTE, "Possible tracker: Samsung SmartTag", "SmartTag service data present.")
            "feed", "feec" -> ins += Insight(Severity.NOTE, "Possible tracker: Tile", "Tile service data present.")
        }
    }

    /**
     * The company ID is the first two bytes, little-endian, so 4C 00 gives 0x004C and passes the
     * remaining body to AppleContinuity.
     */
    private fun manufacturer(d: ByteArray, out: MutableList<String>, ins: MutableList<Insight>) {
        if (d.size < 2) { out += "Too short (${d.size} bytes)"; return }
        val cid = le(d, 0, 2)
        val body = d.copyOfRange(2, d.size)
        out += "${Companies.name(cid)} (0x%04X): ${hex(body)}".format(cid)
        when (cid) {
            0x004C -> AppleContinuity.decode(body, out, ins)
            0x0006 -> out += "Microsoft beacon (CDP / Swift Pair family)"
        }
    }

    /**
     * The first payload byte selects the frame type. Byte 1 in UID and URL frames is a signed TX
     * power.
     */
    private fun eddystone(p: ByteArray, out: MutableList<String>) {
        if (p.isEmpty()) return
        when (u(p[0])) {
            // The namespace is bytes 2..11 (10 bytes) and the instance is bytes 12..17 (6 bytes).
            0x00 -> if (p.size >= 18) out += "Eddystone-UID namespace=${hex(p.copyOfRange(2, 12))} instance=${hex(p.copyOfRange(12, 18))} (tx ${p[1]} dBm)"
            0x10 -> if (p.size >= 3) out += "Eddystone-URL ${eddystoneUrl(p.copyOfRange(2, p.size))} (tx ${p[1]} dBm)"
            // Battery is bytes 2-3. Temperature is a signed whole byte plus byte 5/256, so 17 80
            // gives 23.50. The advertising count is bytes 6-9, and uptime is bytes 10-13 in 0.1 s
            // units.
            0x20 -> if (p.size >= 14) out += "Eddystone-TLM battery %d mV, temp %.2f °C, adv count %d, uptime %.1f s"
                .format(be(p, 2, 2), p[4] + u(p[5]) / 256.0,
                    be(p, 6, 4), be(p, 10, 4) / 10.0)
            0x30 -> out += "Eddystone-EID (rotating ephemeral ID)"
            else -> out += "Eddystone frame 0x%02X".format(u(p[0]))
        }
    }

    private fun eddystoneUrl(b: ByteArray): String {
        if (b.isEmpty()) return ""
        val schemes = listOf("http://www.", "https://www.", "http://", "https://")
        val expand = listOf(".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov")
        val sb = StringBuilder(schemes.getOrElse(u(b[0])) { "?" })
        for (i in 1 until b.size) {
            val c = u(b[i])
            sb.append(if (c < expand.size) expand[c] else c.toChar())
        }
        return sb.toString()
    }

    /**
     * The upper bits give the category and the low 6 bits the sub-category. For example, 0x00C1
     * gives category 3, "Watch", with sub-category 1. Categories past the list print as "category
     * N".
     */
    private fun appearance(v: Int): String {
        val cat = listOf("Unknown", "Phone", "Computer", "Watch", "Clock", "Display", "Remote Control",
            "Eye-glasses", "Tag", "Keyring", "Media Player", "Barcode Scanner", "Thermometer",
            "Heart Rate Sensor", "Blood Pressure", "Human Interface Device", "Glucose Meter",
            "Running/Walking Sensor", "Cycling")
        val c = v shr 6
        return "Appearance 0x%04X: %s (sub-category %d)".format(v, cat.getOrElse(c) { "category $c" }, v and 0x3F)
    }

    /**
     * Some types named here, such as 0x0E or 0x2C, have no decode branch and so get a name only.
     */
    fun typeName(t: Int) = when (t) {
        0x01 -> "Flags"; 0x02 -> "Incomplete 16-bit UUIDs"; 0x03 -> "Complete 16-bit UUIDs"
        0x04 -> "Incomplete 32-bit UUIDs"; 0x05 -> "Complete 32-bit UUIDs"
        0x06 -> "Incomplete 128-bit UUIDs"; 0x07 -> "Complete 128-bit UUIDs"
        0x08 -> "Shortened Local Name"; 0x09 -> "Complete Local Name"
        0x0A -> "TX Power Level"; 0x0D -> "Class of Device"; 0x0E -> "Simple Pairing Hash C"
        0x0F -> "Simple Pairing Randomizer R"; 0x10 -> "Device ID"
        0x11 -> "Security Manager OOB Flags"; 0x12 -> "Peripheral Connection Interval Range"
        0x14 -> "16-bit Service Solicitation UUIDs"; 0x15 -> "128-bit Service Solicitation UUIDs"
        0x16 -> "Service Data (16-bit UUID)"; 0x17 -> "Public Target Address"
        0x18 -> "Random Target Address"; 0x19 -> "Appearance"
        0x1A -> "Advertising Interval"; 0x1B -> "LE Bluetooth Device Address"
        0x1C -> "LE Role"; 0x1F -> "32-bit Service Solicitation UUIDs"
        0x20 -> "Service Data (32-bit UUID)"; 0x21 -> "Service Data (128-bit UUID)"
        0x24 -> "URI"; 0x27 -> "LE Supported Features"
        0x29 -> "PB-ADV (Mesh)"; 0x2A -> "Mesh Message"; 0x2B -> "Mesh Beacon"
        0x2C -> "BIGInfo"; 0x2D -> "Broadcast Code"
        0x30 -> "Broadcast Name"; 0x31 -> "Encrypted Advertising Data"
        0xFF -> "Manufacturer Specific Data"
        else -> "Unknown type"
    }

    /**
     * Width 2 goes through BleUuids.from16. Width 4 is spliced into the base UUID. Any other width
     * is read as 16 bytes.
     */
    fun uuid(d: ByteArray, off: Int, w: Int): String = when (w) {
        2 -> BleUuids.from16(le(d, off, 2))
        // The mask keeps a value with the top bit set from printing as a negative number.
        4 -> "%08x-0000-1000-8000-00805f9b34fb".format(le(d, off, 4).toLong() and 0xFFFFFFFFL)
        else -> hex(d.copyOfRange(off, off + 16).reversedArray()).lowercase(Locale.US).let {
            "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}"
        }
    }
}

/**
 * Two uppercase hex digits per byte with no separator. An empty array gives an empty string.
 */
fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }

/** Unsigned little-endian integer from [n] bytes of [d] starting at [off]. */
fun le(d: ByteArray, off: Int, n: Int): Int {
    // Works for n up to 4, since larger values would not fit an Int.
    var v = 0
    // Walking from the last byte down makes it the most significant, so 34 12 gives 0x1234.
    for (i in n - 1 downTo 0) {
        v = (v shl 8) or d[off + i].u()
    }
    return v
}

/** Unsigned big-endian integer from [n] bytes of [d] starting at [off]. */
fun be(d: ByteArray, off: Int, n: Int): Int {
    // The first byte ends up most significant, so 12 34 gives 0x1234.
    var v = 0
    for (i in 0 until n) {
        v = (v shl 8) or d[off + i].u()
    }
    return v
}

/** Address bytes in reverse order, colon-separated. */
fun mac(b: ByteArray): String = b.reversedArray().joinToString(":") { "%02X".format(it) }

/**
 * Masking removes sign extension, so byte -1 becomes 255 rather than -1.
 */
fun Byte.u(): Int = this.toInt() and 0xff

/** Call form of [Byte.u] used by the parser and the inspector. */
@JvmName("unsigned")
fun u(b: Byte): Int = b.u()

/** Call form of [ByteArray.hex] used by the parser and the inspector. */
@JvmName("hexOf")
fun hex(b: ByteArray): String = b.hex()
