package org.evvaza.evvaza.gap

import android.bluetooth.le.ScanResult
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe accumulator of scan results per device address; snapshots on demand.
 */
class AdvStore {
    private val map = ConcurrentHashMap<String, AdvRecord>()

    /** Hard cap on the number of tracked devices. */
    private val maxDevices = 500

    fun update(r: ScanResult) {
        val mac = r.device.address
        var rec = map[mac]
        if (rec == null) {
            // Only unknown addresses are refused at the cap; devices already tracked keep
            // updating.
            if (map.size >= maxDevices) return // stop tracking new devices
            // getOrPut returns the existing record if another thread added this address first.
            rec = map.getOrPut(mac) { AdvRecord(mac) }
        }
        rec.update(r)
    }

    fun snapshot(mac: String): AdvSnapshot? = map[mac]?.snapshot()

    fun clear() = map.clear()
}
