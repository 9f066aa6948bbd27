// Stand-in for the GATT servers of the devices nearby. Reads stubs/gatt.txt (or -Dgatt=FILE): one characteristic a
// line, "address, service UUID, characteristic UUID, properties, permissions, value in hex or -". As a Robolectric
// shadow of BluetoothGatt (named in robolectric.properties) it connects to the addresses it knows and answers each
// request on the main looper as that peripheral would: from the attribute's permissions and the bond state
// (no permission 0x02 / 0x03, ENCRYPTED unbonded 0x0F, ENCRYPTED_MITM unbonded 0x05); a write stores the value.
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.evvaza.evvaza.ble.BleUuids
import org.evvaza.evvaza.ble.GattAuditor
import org.evvaza.evvaza.ble.toHex
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Suppress("DEPRECATION")
@Implements(BluetoothGatt::class)
class Peripheral : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    /** The value each characteristic and descriptor holds on the peripheral. */
    private val stored = HashMap<Any, ByteArray>()

    private val peripheralServices: List<BluetoothGattService> by lazy {
        database[gatt.device.address].orEmpty().groupBy { it[1] }.map { (service, chars) ->
            BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                for (f in chars) addCharacteristic(BluetoothGattCharacteristic(uuid(f[2]), Integer.decode(f[3]), Integer.decode(f[4])).apply {
                    stored[this] = hexBytes(f[5])
                    if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) addDescriptor(BluetoothGattDescriptor(GattAuditor.CCCD, permissions))
                })
            }
        }
    }

    private fun later(reply: (BluetoothGattCallback) -> Unit) = Handler(Looper.getMainLooper()).post { gattCallback?.let(reply) }

    private fun status(permissions: Int, open: Int, encrypted: Int, mitm: Int, denied: Int) = when {
        permissions and (open or encrypted or mitm) == 0 -> denied
        permissions and open != 0 || gatt.device.bondState == BluetoothDevice.BOND_BONDED -> 0
        permissions and mitm != 0 -> 0x05
        else -> 0x0F
    }

    private fun write(attribute: Any, permissions: Int, value: ByteArray?, reply: (BluetoothGattCallback, Int) -> Unit): Boolean {
        val status = status(permissions, PERMISSION_WRITE, PERMISSION_WRITE_ENCRYPTED, PERMISSION_WRITE_ENCRYPTED_MITM, 0x03)
        if (status == 0) stored[attribute] = value ?: ByteArray(0)
        later { reply(it, status) }
        return true
    }

    override fun setGattCallback(callback: BluetoothGattCallback?) {
        super.setGattCallback(callback)
        val known = gatt.device.address in database
        later { it.onConnectionStateChange(gatt, if (known) 0 else 0x85, if (known) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED) }
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean = true.also { later { it.onMtuChanged(gatt, minOf(mtu, 247), 0) } }

    @Implementation
    override fun discoverServices(): Boolean = true.also { later { it.onServicesDiscovered(gatt, 0) } }

    @Implementation
    override fun getServices(): List<BluetoothGattService> = peripheralServices

    @Implementation
    override fun setCharacteristicNotification(c: BluetoothGattCharacteristic, enable: Boolean): Boolean = true

    @Implementation
    override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        val status = status(c.permissions, PERMISSION_READ, PERMISSION_READ_ENCRYPTED, PERMISSION_READ_ENCRYPTED_MITM, 0x02)
        val value = if (status == 0) stored.getValue(c) else ByteArray(0)
        later {
            if (status == 0) c.value = value
            it.onCharacteristicRead(gatt, c, value, status)
        }
        return true
    }

    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        // The write properties are ignored here, unlike Android, which rejects a characteristic
        // lacking them. The request is recorded before the permission check, so denied writes are
        // listed too.
        writes += "${c.uuid}=${c.value?.toHex()}"
        return write(c, c.permissions, c.value) { callback, status -> callback.onCharacteristicWrite(gatt, c, status) }
    }

    @Implementation
    override fun writeDescriptor(d: BluetoothGattDescriptor): Boolean =
        write(d, d.permissions, d.value) { callback, status -> callback.onDescriptorWrite(gatt, d, status) }

    companion object {
        /** The lines of the GATT file, split into fields, by device address. */
        val database: Map<String, List<List<String>>> by lazy {
            fields("gatt", "stubs/gatt.txt").groupBy { it[0] }
        }

        /** Every characteristic write the app asked for, as "uuid=value". */
        val writes = mutableListOf<String>()

        private fun uuid(text: String): UUID = UUID.fromString(if (text.length == 4) BleUuids.from16(text.toInt(16)) else text)
    }
}
