package org.evvaza.evvaza

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.evvaza.evvaza.ui.DarkColors
import org.evvaza.evvaza.ui.LightColors
import org.evvaza.evvaza.ui.Pal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Phone

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun tap(vararg labels: String) = labels.forEach { Phone.tap(compose, it) }

    @Test
    fun scanListsTheDevicesAndTheInspectorDecodesOne() {
        Phone.launch()
        tap("SCAN BLE")
        compose.onNodeWithText("DEVICES (5)").assertExists()
        compose.onNodeWithText("00:1A:7D:DA:71:13").assertExists()
        compose.onNodeWithText("-58 dBm").assertExists()
        tap("EvvaTag-4F2A")
        compose.onNodeWithText("EvvaTag-4F2A | C0:11:22:33:44:55").assertExists()
        compose.onNodeWithText("Random static").assertExists()
        compose.onNodeWithText("~100 ms").assertExists()
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Name may contain an identifier"))
        list.performScrollToNode(hasText("Nordic Secure DFU (0xfe59) advertised"))
        list.performScrollToNode(hasText("0x09  Complete Local Name"))
        list.performScrollToNode(hasText("\"EvvaTag-4F2A\""))
    }

    @Test
    fun copyAndShareCarryTheReport() {
        Phone.launch()
        tap("SCAN BLE", "EvvaTag-4F2A", "COPY", "SHARE")
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.startsWith("EvvaZa Advertisement Report\nDevice  : EvvaTag-4F2A (C0:11:22:33:44:55)\n"))
        assertTrue(copied.contains("  [NOTE] Name may contain an identifier"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals(copied.substringBefore("Observed"), send.getStringExtra(Intent.EXTRA_TEXT)!!.substringBefore("Observed"))
    }

    @Test
    fun closeAndBackReturnToTheListAndAStoppedScanIsNoted() {
        val activity = Phone.launch().get()
        tap("SCAN BLE", "STOP", "Pixel")
        compose.onNodeWithText("BLE scan is stopped", substring = true).assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("DEVICES (5)").assertExists()
        tap("Pixel")
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("DEVICES (5)").assertExists()
    }

    @Test
    fun scanAsksForMissingPermissionsFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap("SCAN BLE")
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        compose.onNodeWithText("SCAN BLE").assertExists()
    }

    @Test
    fun themeButtonCyclesAndTheChoiceIsKept() {
        RuntimeEnvironment.setQualifiers("+night")
        val first = Phone.launch()
        assertEquals(DarkColors, Pal.c)
        tap("System")
        assertEquals(LightColors, Pal.c)
        tap("Light")
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Dark").assertExists()
        assertEquals(DarkColors, Pal.c)
        // A live activity would keep writing its palette into the next test's.
        second.pause().stop().destroy()
    }
}
