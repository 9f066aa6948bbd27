package org.evvaza.evvaza.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvaza.evvaza.gap.Block
import org.evvaza.evvaza.gap.Pill
import org.evvaza.evvaza.gap.SectionTitle
import org.evvaza.evvaza.ui.Pal

/** The GATT access audit of one device: the tests to run, a start button, progress, then the report. */
@SuppressLint("MissingPermission")
@Composable
fun GattAuditScreen(device: BluetoothDevice, onClose: () -> Unit, onCopy: (String) -> Unit, onShare: (String) -> Unit) {
    BackHandler { onClose() }
    val context = LocalContext.current
    var options by remember { mutableStateOf(AuditOptions()) }
    var progress by remember { mutableStateOf<String?>(null) }
    var report by remember { mutableStateOf<AuditReport?>(null) }
    Column(Modifier.fillMaxSize().background(Pal.c.overlay).padding(12.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.statusBarsPadding())
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("GATT ACCESS AUDIT", color = Pal.c.cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${device.name ?: "Unknown"} | ${device.address}", color = Pal.c.textSecondary, fontSize = 10.sp)
            }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = Pal.c.text) }
        }
        SectionTitle("TESTS")
        Block {
            Toggle("Read", options.testRead) { options = options.copy(testRead = it) }
            Toggle("Subscribe", options.testSubscribe) { options = options.copy(testSubscribe = it) }
            Toggle("Echo write (writes back what was read)", options.echoWrite) { options = options.copy(echoWrite = it) }
            Toggle("Commit write of ${options.probePayload.toHex()}", options.writeProbe == WriteProbe.COMMIT) {
                options = options.copy(writeProbe = if (it) WriteProbe.COMMIT else WriteProbe.OFF)
            }
        }
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (progress == null) Pill("START AUDIT", Color(0xFF0F61B7)) {
                report = null
                progress = "Starting..."
                GattAuditor(context, device, options, { progress = it }) { report = it; progress = null }.start()
            }
            report?.let { r ->
                Pill("COPY", Color(0xFF2E7D32)) { onCopy(r.toText()) }
                Pill("SHARE", Color(0xFF2E7D32)) { onShare(r.toText()) }
            }
        }
        progress?.let { Text(it, color = Pal.c.amber, fontSize = 11.sp) }
        report?.let { Block { Text(it.toText(), color = Pal.c.text, fontSize = 10.sp, fontFamily = FontFamily.Monospace) } }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = Pal.c.green, uncheckedColor = Pal.c.textSecondary))
        Text(label, color = Pal.c.text, fontSize = 12.sp)
    }
}
