/*
 * Gathers scan results for one device address and turns them into AdvSnapshot values. Both update
 * and snapshot are synchronized on the record, so a snapshot never sees a half-applied update.
 * Signal strength and timestamps keep only the latest 240 samples, and the set of distinct payload
 * hashes stops growing at 1000 entries. Extended-advertising fields are filled only on API 26 and
 * later, and the address type only on API 34 and later; otherwise they stay null.
 */
package org.evvaza.evvaza.gap

import android.bluetooth.le.ScanResult
import android.os.Build

class AdvRecord(val mac: String) {

    private var name: String? = null
    private val maxHistory = 240
    private val rssi = ArrayDeque<Int>()
    private val tsNanos = ArrayDeque<Long>()
    private var firstSeen = 0L
    private var lastSeen = 0L
    private var packets = 0
    private val payloadHashes = HashSet<Int>()
    private var raw: ByteArray? = null

    // Android-26+ specific
    private var isLegacy: Boolean? = null
    private var connectable: Boolean? = null
    private var primaryPhy: Int? = null
    private var secondaryPhy: Int? = null
    private var sid: Int? = null
    private var txPower: Int? = null
    private var periodicInterval: Int? = null
    private var addressType: Int? = null  // Android-34+

    @Synchronized
    fun update(r: ScanResult) {
        val now = System.currentTimeMillis()
        // Zero means the device has not been seen yet, so the first update sets both timestamps to
        // the same value.
        if (firstSeen == 0L) firstSeen = now
        lastSeen = now
        packets += 1

        r.device.name?.let { name = it }

        push(rssi, r.rssi)
        push(tsNanos, r.timestampNanos)
        r.scanRecord?.bytes?.let {
            raw = it
            // The cap is checked before adding, and a hash already present leaves the count
            // unchanged.
            if (payloadHashes.size < 1000) payloadHashes.add(AdvAnalysis.significantHash(it))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isLegacy = r.isLegacy
            connectable = r.isConnectable
            primaryPhy = r.primaryPhy
            secondaryPhy = r.secondaryPhy
            sid = r.advertisingSid
            txPower = r.txPower.takeIf { it != ScanResult.TX_POWER_NOT_PRESENT }
            // No periodic advertising is stored as null.
            periodicInterval = r.periodicAdvertisingInterval.takeIf { it != ScanResult.PERIODIC_INTERVAL_NOT_PRESENT }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            addressType = r.device.addressType
        }
    }

    private fun <T> push(q: ArrayDeque<T>, v: T) {
        // Drops the oldest sample once the queue passes maxHistory, so the 241st sample evicts the
        // first.
        q.addLast(v); if (q.size > maxHistory) q.removeFirst()
    }

    @Synchronized
    fun snapshot(): AdvSnapshot {
        val intervalMs = AdvAnalysis.estimateIntervalMs(tsNanos.toList())
        // periodic advertising interval is in units of 1.25 ms
        val periodicIntervalMs = periodicInterval?.times(1.25)
        val addrClass = AdvAnalysis.classifyAddress(mac, addressType)
        return AdvSnapshot(
            mac, name,
            firstSeen, lastSeen, packets, rssi.toList(), intervalMs, raw, payloadHashes.size,
            isLegacy, connectable, primaryPhy, secondaryPhy,
            sid, txPower, periodicIntervalMs, addrClass
        )
    }
}
