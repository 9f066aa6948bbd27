package org.evvaza.evvaza

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvaza.evvaza.ble.GattAuditScreen
import org.evvaza.evvaza.gap.AdvInspectorOverlay
import org.evvaza.evvaza.gap.AdvStore
import org.evvaza.evvaza.gap.Pill
import org.evvaza.evvaza.gap.SectionTitle
import org.evvaza.evvaza.ui.DarkColors
import org.evvaza.evvaza.ui.LightColors
import org.evvaza.evvaza.ui.Pal
import org.evvaza.evvaza.ui.ThemeMode
import org.evvaza.evvaza.ui.ThemePrefs

/** The start: scans for BLE devices into one [AdvStore], lists them, and opens the inspector and the GATT audit. */
@SuppressLint("MissingPermission")
class MainActivity : ComponentActivity() {
    private val store = AdvStore()

    /** The last scan result of each device seen, by address. */
    private val seen = mutableStateMapOf<String, ScanResult>()
    private var scanning by mutableStateOf(false)
    private val scanner get() = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            store.update(result)
            seen[result.device.address] = result
        }
    }

    private val permissions = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addAll(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        add(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.all { granted -> granted }) startScan()
    }

    private fun toggleScan() {
        if (scanning) {
            scanner?.stopScan(callback)
            scanning = false
            return
        }
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startScan() else askPermissions.launch(missing.toTypedArray())
    }

    private fun startScan() {
        // No scanner while Bluetooth is off.
        val s = scanner ?: return
        s.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setLegacy(false).build(), callback)
        scanning = true
    }

    private fun copy(text: String) =
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("EvvaZa report", text))

    private fun share(text: String) = startActivity(
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null),
    )

    override fun onDestroy() {
        if (scanning) scanner?.stopScan(callback)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var mode by remember { mutableStateOf(ThemePrefs.load(this)) }
            val systemDark = isSystemInDarkTheme()
            Pal.c = when (mode) {
                ThemeMode.LIGHT -> LightColors
                ThemeMode.DARK -> DarkColors
                ThemeMode.SYSTEM -> if (systemDark) DarkColors else LightColors
            }
            var open by remember { mutableStateOf<String?>(null) }
            var audit by remember { mutableStateOf(false) }
            Box(Modifier.fillMaxSize().background(Pal.c.background)) {
                val mac = open
                if (mac != null && audit) {
                    GattAuditScreen(seen.getValue(mac).device, { audit = false }, ::copy, ::share)
                } else if (mac != null) {
                    AdvInspectorOverlay(
                        mac, seen[mac]?.device?.name ?: "Unknown", store, scanning,
                        onClose = { open = null }, onCopy = ::copy, onShare = ::share, onAnalyseGatt = { audit = true },
                    )
                } else Column(Modifier.fillMaxSize().padding(12.dp)) {
                    Spacer(Modifier.statusBarsPadding())
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("EvvaZa", color = Pal.c.green, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Pill(mode.label, Pal.c.neutral) {
                            mode = mode.next()
                            ThemePrefs.save(this@MainActivity, mode)
                        }
                        Pill(if (scanning) "STOP" else "SCAN BLE", Color(0xFF0F61B7), ::toggleScan)
                    }
                    SectionTitle("DEVICES (${seen.size})")
                    LazyColumn {
                        items(seen.keys.sorted()) { address ->
                            val r = seen.getValue(address)
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                    .background(Pal.c.surface, RoundedCornerShape(8.dp)).clickable { open = address }.padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.device.name ?: "Unknown", color = Pal.c.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text(address, color = Pal.c.textSecondary, fontSize = 10.sp)
                                }
                                Text("${r.rssi} dBm", color = Pal.c.cyan, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
