/*
 * Drives the app through the GATT audit under Robolectric and checks the report text it copies.
 * The Peripheral shadow answers the GATT requests and records every characteristic write in a
 * shared list. That lets the tests show that the default audit writes nothing, while the echo and
 * commit toggles write exactly the expected values.
 */
package org.evvaza.evvaza.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Peripheral
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class GattAuditTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * writes lives in Peripheral's companion object and nothing shown resets it per test, so it is
     * cleared here. The toggles go after ANALYSE GATT so the options are set before START AUDIT
     * runs.
     */
    private fun audit(vararg toggles: String): String {
        Peripheral.writes.clear()
        Phone.launch()
        for (label in listOf("SCAN BLE", "STOP", "EvvaTag-4F2A", "ANALYSE GATT", *toggles, "START AUDIT", "COPY")) Phone.tap(compose, label)
        // The report is the first clip item, so COPY must have run; the !! make the test fail on
        // an empty clipboard.
        return app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    }

    @Test
    fun defaultAuditReportsEachOutcomeAndWritesNothing() {
        val report = audit()
        listOf(
            "Device : EvvaTag-4F2A (C0:11:22:33:44:55)", "Bonded : NO (unauthenticated)", "MTU    : 247",
            "Tests  : read=true subscribe=true write=off", "Summary: 5/7 characteristics usable without pairing",
            "  [!] 00002a00-0000-1000-8000-00805f9b34fb  Device Name (0x2a00)\n      props=READ  read=OPEN  sub=--  write=--\n      value -> 45767661546167  \"EvvaTag\"",
            "Serial Number String (0x2a25)\n      props=READ  read=ENC  sub=--  write=--\n      read  -> INSUFFICIENT_ENCRYPTION (0x0F)",
            "Firmware Revision String (0x2a26)\n      props=READ  read=AUTH  sub=--  write=--\n      read  -> INSUFFICIENT_AUTHENTICATION (0x05)",
            "props=READ|NOTIFY  read=OPEN  sub=OPEN  write=--", "props=WRITE|INDICATE  read=--  sub=OPEN  write=--",
        ).forEach { assertTrue(it, report.contains(it)) }
        // An empty list shows that write=off sent no write request at all, not even a denied one,
        // because Peripheral records a write before checking permissions.
        assertEquals(emptyList<String>(), Peripheral.writes)
        Phone.tap(compose, "SHARE")
        // SHARE must start a chooser whose wrapped intent carries exactly the text COPY produced.
        assertEquals(report, shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun writeTestsAndABondShowInTheReport() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // A bonded device makes Peripheral grant encrypted and authenticated attributes, which is
        // how the summary reaches 7/7.
        shadowOf(adapter.getRemoteLeDevice("C0:11:22:33:44:55", 1)).setBondState(BluetoothDevice.BOND_BONDED)
        val report = audit("Echo write (writes back what was read)", "Commit write of 00")
        listOf(
            "Bonded : YES", "write=echo+commit(00)", "Summary: 7/7",
            "props=READ|WRITE  read=OPEN  sub=--  write=DENY\n      value -> 0002\n      write -> WRITE_NOT_PERMITTED (0x03)",
            "props=READ  read=OPEN  sub=--  write=--\n      value -> 534E2D3030303432  \"SN-00042\"",
        ).forEach { assertTrue(it, report.contains(it)) }
        // The echo writes back the 0002 read from 2a01, and the commit writes 00 to 2a01 and to
        // the other writable characteristic. All three are recorded even though 2a01 answers
        // WRITE_NOT_PERMITTED.
        assertEquals(
            listOf("00002a01-0000-1000-8000-00805f9b34fb=0002", "00002a01-0000-1000-8000-00805f9b34fb=00", "8ec90003-f315-4f60-9fb8-838830daea50=00"),
            Peripheral.writes,
        )
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("ADVERTISING (GAP)").assertExists()
    }

    @Test
    fun aFailedConnectionEndsTheAuditWithNothingGathered() {
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteLeDevice("00:1A:7D:DA:71:13", 0)
        var report: AuditReport? = null
        GattAuditor(app, device, AuditOptions(), {}) { report = it }.start()
        // Running the main looper delivers the posted connection callback, after which the report
        // callback must already have fired.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, report!!.results.size)
    }
}
