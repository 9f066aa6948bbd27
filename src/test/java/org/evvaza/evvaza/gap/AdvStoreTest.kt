/*
 * Feeds AdvStore eight scan results for one device and checks the snapshot it aggregates for that
 * address.
 */
package org.evvaza.evvaza.gap

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AdvStoreTest {
    @Test
    fun tracksEachDeviceFromItsScanResults() {
        val adapter = ApplicationProvider.getApplicationContext<Context>().getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteLeDevice("C0:11:22:33:44:55", 1)
        shadowOf(device).setName("Tag")
        val store = AdvStore()
        for (i in 0 until 8) {
            // The last packet carries another payload; trailing padding alone does not make a variant.
            val payload = if (i == 7) byteArrayOf(2, 1, 4) else if (i % 2 == 0) byteArrayOf(2, 1, 6) else byteArrayOf(2, 1, 6, 0, 0)
            // Packets are 100 ms apart in nanoseconds, with RSSI falling from -60 to -67. Event
            // type 0x01 without the legacy bit 0x10 gives isLegacy false and connectable true; the
            // primary PHY is 2 and the SID is 3.
            store.update(ScanResult(device, 0x01, 2, 0, 3, 127, -60 - i, 0, ScanRecord.parseFromBytes(payload), i * 100_000_000L))
        }
        val s = store.snapshot("C0:11:22:33:44:55")!!
        assertEquals("Tag", s.name)
        assertEquals(8, s.packets)
        assertEquals((0 until 8).map { -60 - it }, s.rssi)
        assertEquals(100.0, s.intervalMs!!, 0.001)
        // 020106 and 0201060000 count as one variant, and only the final 020104 adds the second.
        assertEquals(2, s.payloadVariants)
        assertEquals(false to true, s.isLegacy to s.connectable)
        assertEquals("LE 2M", AdvAnalysis.phyName(s.primaryPhy))
        assertEquals(3, s.sid)
        // 127 is ScanResult's not-present TX power and 0 its not-present periodic interval, so
        // both come out null.
        assertNull(s.txPower)
        assertNull(s.periodicIntervalMs)
        assertEquals(AddressInfo(AddressKind.RANDOM_STATIC, true, null), s.address)
        assertNull(store.snapshot("00:00:00:00:00:01"))
    }
}
