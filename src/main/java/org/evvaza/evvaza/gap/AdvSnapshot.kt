/*
 * Carries one device's observed scan state as read-only values: name, timing, packet count, signal
 * readings, raw bytes and advertising parameters.
 */
package org.evvaza.evvaza.gap

/** Immutable snapshot of one device. */
data class AdvSnapshot(
    val mac: String,
    val name: String?,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val packets: Int,
    val rssi: List<Int>,
    val intervalMs: Double?,
    val raw: ByteArray?,
    val payloadVariants: Int,
    val isLegacy: Boolean?,
    val connectable: Boolean?,
    val primaryPhy: Int?,
    val secondaryPhy: Int?,
    val sid: Int?,
    val txPower: Int?,
    val periodicIntervalMs: Double?,
    val address: AddressInfo,
) {
    /**
     * A device first seen at 1000 and last seen at 4000 gives 3000 ms.
     */
    val seenForMs: Long get() = lastSeenMs - firstSeenMs
}
