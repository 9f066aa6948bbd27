package org.evvaza.evvaza.ble

import android.bluetooth.BluetoothGatt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The full result of one audit run: device facts, the options used (so the report is
 * self-describing), and one [CharAudit] per tested characteristic.
 */
data class AuditReport(
    val deviceName: String,
    val deviceMac: String,
    val startedAt: Long,
    val finishedAt: Long,
    /** Bond state sampled at the START of the run (what you actually probe unpaired). */
    val bondedAtStart: Boolean,
    /** True if the bond flipped during the run (e.g. stack-initiated pairing) — re-run unbonded to confirm. */
    val bondChangedDuringAudit: Boolean,
    val mtu: Int,
    val options: AuditOptions,
    val results: List<CharAudit>,
) {
    val exposedCount: Int get() = results.count { it.exposed }

    /**
     * Render to readable text.
     * WARNING: the report names every characteristic and any value that could be read — it
     * is a map of the device. Do NOT publish it without redaction if that exposure matters.
     */
    fun toText(): String = buildString {
        append("EvvaZa GATT Access Audit\n")
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        append("Device : $deviceName ($deviceMac)\n")
        // The duration is milliseconds divided into seconds, so 2500 ms prints as 2.5s. The start
        // time uses the device's default time zone.
        append("Time   : ${fmt.format(Date(startedAt))} (${(finishedAt - startedAt) / 1000.0}s)\n")
        append("Bonded : ${if (bondedAtStart) "YES - results do NOT reflect unauthenticated access" else "NO (unauthenticated)"}\n")
        if (bondChangedDuringAudit) {
            append("WARNING: bond state changed during audit (stack-initiated pairing). Re-run unbonded to confirm.\n")
        }
        append("MTU    : $mtu\n")
        append("Tests  : read=${options.testRead} subscribe=${options.testSubscribe} write=${options.writeSummary()}\n")
        append("Summary: $exposedCount/${results.size} characteristics usable without pairing\n")
        append("\nLegend: OPEN=allowed unpaired, AUTH/ENC/AUTHZ/KEY=security required, DENY=not permitted, ERR=other error, --=not tested\n")
        // groupBy keeps first-seen order, so services and their characteristics print in the order
        // of results.
        results.groupBy { it.serviceUuid }.forEach { (service, chars) ->
            append("\nService $service\n")
            chars.forEach { c ->
                val mark = if (c.exposed) "[!]" else "[ ]"
                append("  $mark ${c.charUuid}  ${c.name}\n")
                append("      props=${GattProps.describe(c.properties)}  ${c.shortLine()}\n")
                // List each non-zero GATT status code by name, per test.
                c.readStatus?.takeIf { it != BluetoothGatt.GATT_SUCCESS }?.let { append("      read  -> ${GattStatus.name(it)}\n") }
                // The value line appears only for an OPEN read, so bytes from a refused read are
                // never printed.
                if (c.read == GattStatus.Access.OPEN) {
                    append("      value -> ${c.readValue.toHex()}${c.readValue.printableOrNull()?.let { "  \"$it\"" } ?: ""}\n")
                }
                c.subscribeStatus?.takeIf { it != BluetoothGatt.GATT_SUCCESS }?.let { append("      sub   -> ${GattStatus.name(it)}\n") }
                c.writeStatus?.takeIf { it != BluetoothGatt.GATT_SUCCESS }?.let { append("      write -> ${GattStatus.name(it)}\n") }
            }
        }
    }
}
