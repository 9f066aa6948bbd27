package org.evvaza.evvaza.ble

import java.util.Locale

/** Names of well-known GATT UUIDs, and warnings for services that are a risk when advertised. */
object BleUuids {
    private const val BASE = "-0000-1000-8000-00805f9b34fb"

    private val names = mapOf(
        "1800" to "Generic Access", "1801" to "Generic Attribute", "180a" to "Device Information",
        "180d" to "Heart Rate", "180f" to "Battery", "1812" to "Human Interface Device",
        "2a00" to "Device Name", "2a01" to "Appearance", "2a04" to "Peripheral Preferred Connection Parameters",
        "2a05" to "Service Changed", "2a19" to "Battery Level", "2a23" to "System ID",
        "2a24" to "Model Number String", "2a25" to "Serial Number String", "2a26" to "Firmware Revision String",
        "2a27" to "Hardware Revision String", "2a28" to "Software Revision String",
        "2a29" to "Manufacturer Name String", "2a37" to "Heart Rate Measurement", "2a4a" to "HID Information",
        "2a4b" to "Report Map", "2a4d" to "Report", "2a50" to "PnP ID", "2902" to "Client Characteristic Configuration",
        "feaa" to "Eddystone", "fd6f" to "Exposure Notification", "fe2c" to "Google Fast Pair",
        "fd5a" to "Samsung SmartTag", "feed" to "Tile", "feec" to "Tile", "fe59" to "Nordic Secure DFU",
        "ffe0" to "HM-10 Serial",
        "6e400001-b5a3-f393-e0a9-e50e24dcca9e" to "Nordic UART Service",
        "00001530-1212-efde-1523-785feabcd123" to "Nordic Legacy DFU",
        "8d53dc1d-1db7-4cd3-868b-8a527460aa84" to "MCUmgr SMP",
    )

    private val risks = mapOf(
        "fe59" to "Firmware update service: if it accepts unsigned images without pairing, anyone nearby can reflash the device.",
        "00001530-1212-efde-1523-785feabcd123" to "Legacy firmware update service, which takes unsigned images on many devices.",
        "8d53dc1d-1db7-4cd3-868b-8a527460aa84" to "Device management (firmware upload, shell) over BLE; often reachable without pairing.",
        "6e400001-b5a3-f393-e0a9-e50e24dcca9e" to "Serial-over-BLE console: commonly an unauthenticated command channel.",
        "ffe0" to "Serial-over-BLE module: commonly an unauthenticated command channel.",
    )

    fun from16(v: Int): String = "0000%04x$BASE".format(v)

    /** The four lower-case hex digits of a UUID on the Bluetooth base UUID, else null. */
    fun short16(uuid: String): String? =
        uuid.lowercase(Locale.US).takeIf { it.length == 36 && it.startsWith("0000") && it.endsWith(BASE) }?.substring(4, 8)

    private fun key(uuid: String) = short16(uuid) ?: uuid.lowercase(Locale.US)

    fun label(uuid: String): String {
        val name = names[key(uuid)] ?: return uuid
        return short16(uuid)?.let { "$name (0x$it)" } ?: name
    }

    fun riskNote(uuid: String): String? = risks[key(uuid)]
}
