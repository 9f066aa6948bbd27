package org.evvaza.evvaza.ble

import android.bluetooth.BluetoothGatt

/** What the audit found for one characteristic; a null status means that test was not run. */
class CharAudit(val serviceUuid: String, val charUuid: String, val name: String, val properties: Int) {
    var readStatus: Int? = null
    var readValue: ByteArray = ByteArray(0)
    var subscribeStatus: Int? = null
    var writeStatus: Int? = null

    val read: GattStatus.Access? get() = readStatus?.let(GattStatus::access)

    /** True when any test went through without pairing. */
    val exposed: Boolean get() = listOf(readStatus, subscribeStatus, writeStatus).any { it == BluetoothGatt.GATT_SUCCESS }

    fun shortLine(): String = listOf("read" to readStatus, "sub" to subscribeStatus, "write" to writeStatus)
        .joinToString("  ") { (test, status) -> "$test=${status?.let { GattStatus.access(it).name } ?: "--"}" }
}
