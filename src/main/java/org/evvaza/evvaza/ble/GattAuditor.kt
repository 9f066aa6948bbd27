package org.evvaza.evvaza.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

/**
 * One GATT access audit of [device]: connects, reads the MTU, discovers services, then runs the tests of
 * [options] on each characteristic, one GATT operation at a time, and hands the report to [onDone] when all
 * are done or the link drops.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class GattAuditor(
    private val context: Context,
    private val device: BluetoothDevice,
    private val options: AuditOptions,
    private val onProgress: (String) -> Unit,
    private val onDone: (AuditReport) -> Unit,
) : BluetoothGattCallback() {
    private enum class Test { READ, SUBSCRIBE, ECHO, COMMIT }

    private class Step(val test: Test, val char: BluetoothGattCharacteristic, val audit: CharAudit)

    private val results = mutableListOf<CharAudit>()
    private val steps = ArrayDeque<Step>()
    private var current: Step? = null
    private var gatt: BluetoothGatt? = null
    private var mtu = 23
    private var startedAt = 0L
    private var bondedAtStart = false
    private var finished = false

    fun start() {
        startedAt = System.currentTimeMillis()
        bondedAtStart = device.bondState == BluetoothDevice.BOND_BONDED
        onProgress("Connecting to ${device.address}...")
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
    }

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        if (newState != BluetoothProfile.STATE_CONNECTED) return finish()
        onProgress("Connected. Reading MTU...")
        if (!g.requestMtu(517)) g.discoverServices()
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
        onProgress("Discovering services...")
        g.discoverServices()
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        for (service in g.services) for (c in service.characteristics) {
            val audit = CharAudit(service.uuid.toString(), c.uuid.toString(), BleUuids.label(c.uuid.toString()), c.properties)
            results += audit
            val p = c.properties
            val writable = p and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            if (options.testRead && p and BluetoothGattCharacteristic.PROPERTY_READ != 0) steps += Step(Test.READ, c, audit)
            if (options.testSubscribe && p and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                steps += Step(Test.SUBSCRIBE, c, audit)
            if (options.echoWrite && writable) steps += Step(Test.ECHO, c, audit)
            if (options.writeProbe == WriteProbe.COMMIT && writable) steps += Step(Test.COMMIT, c, audit)
        }
        next()
    }

    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) current?.audit?.readValue = c.value ?: ByteArray(0)
        done(status)
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = done(status)

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = done(status)

    private fun done(status: Int) {
        val step = current ?: return
        current = null
        record(step, status)
        next()
    }

    private fun record(step: Step, status: Int) = when (step.test) {
        Test.READ -> step.audit.readStatus = status
        Test.SUBSCRIBE -> step.audit.subscribeStatus = status
        Test.ECHO, Test.COMMIT -> step.audit.writeStatus = status
    }

    /** Sends the next request; a request that cannot be sent is recorded as a failure, an echo with nothing read is skipped. */
    private fun next() {
        val g = gatt ?: return
        while (true) {
            val step = steps.removeFirstOrNull() ?: return finish()
            val c = step.char
            val sent = when (step.test) {
                Test.READ -> g.readCharacteristic(c)
                Test.SUBSCRIBE -> c.getDescriptor(CCCD)?.let { d ->
                    g.setCharacteristicNotification(c, true)
                    d.value = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    g.writeDescriptor(d)
                } ?: false
                Test.ECHO -> if (step.audit.read == GattStatus.Access.OPEN) write(g, c, step.audit.readValue) else continue
                Test.COMMIT -> write(g, c, options.probePayload)
            }
            if (sent) {
                current = step
                onProgress("${step.test.name.lowercase()} ${step.audit.name}...")
                return
            }
            record(step, BluetoothGatt.GATT_FAILURE)
        }
    }

    private fun write(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        c.value = value
        c.writeType = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return g.writeCharacteristic(c)
    }

    /** Ends the audit with what was gathered: a test cut short by a disconnect keeps no status. */
    private fun finish() {
        if (finished) return
        finished = true
        gatt?.run { disconnect(); close() }
        onDone(
            AuditReport(
                device.name ?: "Unknown", device.address, startedAt, System.currentTimeMillis(), bondedAtStart,
                (device.bondState == BluetoothDevice.BOND_BONDED) != bondedAtStart, mtu, options, results,
            ),
        )
    }

    companion object {
        val CCCD: UUID = UUID.fromString(BleUuids.from16(0x2902))
    }
}
