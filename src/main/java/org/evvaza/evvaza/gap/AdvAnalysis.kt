/*
 * Stateless helpers that turn observed advertising data into findings and a text report.
 * classifyAddress maps a reported address type, or failing that the top two bits of the MAC's
 * first octet, to an AddressInfo. estimateIntervalMs and significantHash reduce timing samples and
 * raw payloads to single values. report combines snapshot fields, observationInsights and a parse
 * result's insights and structures into one string, re-deriving the findings on every call.
 */
package org.evvaza.evvaza.gap

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

object AdvAnalysis {

    /** BLE core spec constants for the advertiser-reported address type. */
    const val ADDR_PUBLIC = 0x00
    const val ADDR_RANDOM = 0x01

    /** Classify the address from its reported type, falling back to its top two bits. */
    fun classifyAddress(mac: String, addressType: Int?): AddressInfo {
        // Shifting the first octet right by 6 keeps its top two bits, e.g. "C4" is 0xC4, giving
        // 0b11; a non-hex prefix yields -1, which randomKind maps to null.
        val top = mac.substring(0, 2).toIntOrNull(16)?.shr(6) ?: -1
        // Any other reported value, including null, falls through to the structural guess below.
        when (addressType) {
            ADDR_PUBLIC -> return AddressInfo(AddressKind.PUBLIC, true, null)
            ADDR_RANDOM -> {
                val kind = randomKind(top)
                // A random type whose top bits are 0b10 has no sub-type, so it is reported as
                // UNKNOWN but still marked certain.
                return if (kind != null)
                    AddressInfo(kind, true, null)
                else
                    AddressInfo(
                        AddressKind.UNKNOWN, true,
                        "Random address with reserved top bits 0b10: spec violation",
                    )
            }
        }
        // Below Android 14 the only signal is structural
        val kind = randomKind(top)
        // Here certain is false; a null kind (top bits 0b10 or an unparsable octet) becomes
        // UNKNOWN, and the note then names a public address.
        return AddressInfo(
            kind ?: AddressKind.UNKNOWN,
            false,
            "Android < 14 doesn't report public vs random. Top bits suggest " +
                (kind?.label ?: "a public address") + ".",
        )
    }

    /** Top bits of a *random* address encode its sub-type; 0b10 is reserved. */
    private fun randomKind(top: Int) = when (top) {
        0b11 -> AddressKind.RANDOM_STATIC
        0b01 -> AddressKind.RPA
        0b00 -> AddressKind.NRPA
        else -> null
    }

    /** Estimated advertising interval in ms, or null with too few samples. */
    fun estimateIntervalMs(tsNanos: List<Long>): Double? {
        // Six timestamps give five gaps, the fewest that can still pass the check after filtering.
        if (tsNanos.size < 6) return null
        // Nanosecond differences divided by 1e6 give milliseconds; negative gaps from out-of-order
        // timestamps also fall under the 5 ms cut and are dropped.
        val deltas = tsNanos.zipWithNext { a, b -> (b - a) / 1e6 }
            .filter { it > 5.0 }                       // drop gaps of 5 ms or less
            .sorted()
        if (deltas.size < 5) return null
        // The lower quartile weights gaps lengthened by missed packets less, e.g. sorted gaps 100,
        // 100, 101, 200, 300 give index 5/4 = 1, so 100 ms.
        return deltas[deltas.size / 4]                 // lower quartile
    }

    /**
     * Hash of the advertisement up to the first zero-length or overrunning
     * AD structure, so trailing padding does not affect comparisons.
     */
    fun significantHash(b: ByteArray): Int {
        var i = 0
        // Walks the length-prefixed structures, e.g. 02 01 06 00 00 advances to index 3, then
        // stops at the zero length, so only the first 3 bytes are hashed.
        while (i < b.size) {
            val len = b[i].toInt() and 0xff
            if (len == 0 || i + 1 + len > b.size) break
            i += 1 + len
        }
        // Two payloads that differ only after the stop point produce the same hash.
        return b.copyOfRange(0, i).contentHashCode()
    }

    /**
     * A null PHY means none was reported; unrecognised values are shown by their number.
     */
    fun phyName(p: Int?): String = when (p) {
        null -> "?"
        BluetoothDevice.PHY_LE_1M -> "LE 1M"
        BluetoothDevice.PHY_LE_2M -> "LE 2M"
        BluetoothDevice.PHY_LE_CODED -> "LE Coded"
        ScanResult.PHY_UNUSED -> "none"
        else -> "PHY $p"
    }

    /** Behavioural observations (address + timing), derived from a snapshot. */
    fun observationInsights(s: AdvSnapshot): List<Insight> {
        val out = mutableListOf<Insight>()
        with(s.address) {
            // Only PUBLIC and RANDOM_STATIC are trackable; a structural guess is downgraded from
            // WARN to NOTE and labelled unconfirmed.
            if (kind.trackable) out.add(
                Insight(
                    if (certain) Severity.WARN else Severity.NOTE,
                    "Trackable address (${kind.label})${if (certain) "" else " - unconfirmed"}",
                    kind.explain,
                )
            )
        }
        // 20 minutes in milliseconds; e.g. seenForMs 1,500,000 exceeds 1,200,000 and is reported
        // as 25 min.
        if (s.address.kind == AddressKind.RPA && s.seenForMs > 20 * 60_000L)
            out.add(
                Insight(
                    Severity.WARN,
                    "Private address not rotating",
                    "This resolvable private address has been seen for ${s.seenForMs / 60_000} min. " +
                        "Most stacks rotate every ~15 min; a stale RPA is effectively static.",
                )
            )
        if (s.payloadVariants > 1)
            out.add(
                Insight(
                    Severity.INFO, "Payload changes over time",
                    "${s.payloadVariants} different advertisement payloads observed. " +
                        "Content reflects live device state; compare variants to learn what changes.",
                )
            )
        s.intervalMs?.let {
            // Below 50 ms only; the title rounds the interval to whole milliseconds with %.0f.
            if (it < 50)
                out.add(
                    Insight(
                        Severity.INFO, "Fast advertiser (~%.0f ms)".format(it),
                        "Short intervals are typical when a device is in pairing or setup mode.",
                    )
                )
        }
        // connectable is nullable, so an unknown connectable state adds no finding.
        if (s.connectable == true && s.name == null)
            out.add(
                Insight(
                    Severity.INFO, "Connectable but unnamed",
                    "Accepts connections without advertising a name; check its GATT database with ANALYSE.",
                )
            )
        return out
    }

    /** Full human-readable report, re-derived from the snapshot + parse result. */
    fun report(s: AdvSnapshot, parsed: AdParseResult): String = buildString {
        appendLine("EvvaZa Advertisement Report")
        appendLine("Device  : ${s.name ?: "Unknown"} (${s.mac})")
        appendLine("Address : ${s.address.kind.label}${if (s.address.certain) "" else " (unconfirmed)"}")
        s.address.note?.let { appendLine("          $it") }
        appendLine("Observed: ${s.packets} packets over ${s.seenForMs / 1000}s")
        appendLine("Interval: ${s.intervalMs?.let { "~%.0f ms".format(it) } ?: "not enough samples"}")
        // Guarded because min and max throw on an empty list.
        if (s.rssi.isNotEmpty())
            appendLine(
                "RSSI    : now ${s.rssi.last()} dBm, min ${s.rssi.min()}, max ${s.rssi.max()}, " +
                    "avg ${s.rssi.average().toInt()}"
            )
        // Unknown PDU and connectable fields print as "?", and the TX part is left out entirely
        // when the power is unknown.
        appendLine(
            "PDU     : ${s.isLegacy?.let { if (it) "legacy" else "extended" } ?: "?"}, " +
                "${s.connectable?.let { if (it) "connectable" else "non-connectable" } ?: "?"}, " +
                "PHY ${AdvAnalysis.phyName(s.primaryPhy)}/${AdvAnalysis.phyName(s.secondaryPhy)}" +
                (s.txPower?.let { ", TX $it dBm" } ?: "")
        )
        appendLine("Variants: ${s.payloadVariants} distinct payloads")
        appendLine("Raw     : ${s.raw?.hex() ?: "-"}")

        // Behavioural findings come first, then the parse result's; the Findings section is
        // skipped when both lists are empty.
        val all = AdvAnalysis.observationInsights(s) + parsed.insights
        if (all.isNotEmpty()) {
            appendLine("\nFindings:")
            all.forEach { appendLine("  [${it.severity}] ${it.title}: ${it.detail}") }
        }

        appendLine("\nAD structures:")
        parsed.structures.forEach { ad ->
            appendLine("  0x%02X %s (%d bytes)".format(ad.type, ad.typeName, ad.data.size))
            ad.decoded.forEach { appendLine("      $it") }
        }
        // This line is added only when the parse result carries a malformed tail.
        parsed.malformedTail?.let { appendLine("  MALFORMED tail: ${it.hex()}") }
    }
}
