// Stand-in for the BLE devices around the phone. Reads stubs/devices.txt (or -Ddevices=FILE): one device a line,
// "address, address type (0 public, 1 random), name or -, RSSI, advertising payload in hex". While the app scans,
// every device's ScanResult reaches the app's ScanCallbacks every 100 ms of the app's clock, stamped with that clock.
// A device is connectable when Peripheral holds a GATT database for it.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object Nearby {
    fun start(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val devices = fields("devices", "stubs/devices.txt")
            .map { (address, type, name, rssi, payload) ->
                val device = adapter.getRemoteLeDevice(address, type.toInt())
                if (name != "-") shadowOf(device).setName(name)
                // Legacy PDU (0x10), connectable (0x01) for a device with a GATT server.
                val eventType = if (address in Peripheral.database) 0x11 else 0x10
                val record = ScanRecord.parseFromBytes(hexBytes(payload))
                return@map { nanos: Long ->
                    ScanResult(
                        device, eventType, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT,
                        ScanResult.TX_POWER_NOT_PRESENT, rssi.toInt(), ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, record, nanos,
                    )
                }
            }
        val main = Handler(Looper.getMainLooper())
        // Ticks keep to a 100 ms grid of the app's clock, stamped with the tick's time.
        main.post(object : Runnable {
            var tick = SystemClock.uptimeMillis()

            override fun run() {
                // Every registered callback gets every device whatever ScanFilters or settings it
                // started with, whereas Android's scanner reports only results that match the
                // filters.
                for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) for (result in devices) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(tick * 1_000_000))
                }
                tick += 100
                main.postAtTime(this, tick)
            }
        })
    }
}
