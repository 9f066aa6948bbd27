/*
 * Shows a full-screen Compose overlay with everything captured about one BLE device's advertising,
 * taken from an AdvStore snapshot keyed by MAC. The overlay polls the store every 500 ms and
 * re-parses the raw bytes only when their content changes. It lays out the address, RSSI,
 * findings, AD structures and raw hex in one scrolling list. Small shared composables give these
 * sections a common card and text style from the Pal.c palette. Copy and share both build the same
 * text report from the current snapshot and parse result.
 */
package org.evvaza.evvaza.gap

import android.bluetooth.le.ScanResult
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.evvaza.evvaza.ui.Pal

/**
 * The caller owns all actions; both the system back gesture and the close icon call onClose, and
 * the overlay never hides itself.
 */
@Composable
fun AdvInspectorOverlay(
    mac: String,
    fallbackName: String,
    store: AdvStore,
    scanning: Boolean,
    onClose: () -> Unit,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onAnalyseGatt: () -> Unit,
) {
    BackHandler { onClose() }
    // Reads the snapshot once, synchronously, so the first frame already shows data; the value is
    // null until the store has something for this MAC.
    var snap by remember { mutableStateOf(store.snapshot(mac)) }
    // Keyed on mac, so a new device cancels and restarts the loop; the loop ends only when the
    // coroutine is cancelled at delay, which happens when the overlay leaves composition. It keeps
    // polling while scanning is stopped.
    LaunchedEffect(mac) {
        while (true) {
            snap = store.snapshot(mac)
            delay(500)
        }
    }
    // Copies the delegated state into a local val so that the null checks below can smart-cast it.
    val s = snap
    // Keyed on the byte content hash rather than the array reference, so a fresh snapshot with
    // identical bytes does not trigger a re-parse; a null raw gives a null key.
    val parsed = remember(s?.raw?.contentHashCode()) { AdParser.parse(s?.raw) }
    Box(Modifier.fillMaxSize().background(Pal.c.overlay)) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Spacer(Modifier.statusBarsPadding())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("ADVERTISING (GAP)", color = Pal.c.cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("${s?.name ?: fallbackName} | $mac", color = Pal.c.textSecondary, fontSize = 10.sp)
                }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = Pal.c.text) }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (s != null) {
                    // The report is built at click time from whatever snapshot is on screen at
                    // that moment.
                    Pill("COPY", Color(0xFF2E7D32)) { onCopy(AdvAnalysis.report(s, parsed)) }
                    Pill("SHARE", Color(0xFF2E7D32)) { onShare(AdvAnalysis.report(s, parsed)) }
                    // Shown when the device is connectable or when that is unknown (null); only a
                    // confirmed non-connectable device hides the button.
                    if (s.connectable != false) Pill("ANALYSE GATT", Color(0xFF0F61B7), onAnalyseGatt)
                }
            }
            if (!scanning) {
                Text("BLE scan is stopped, so values are frozen. Start SCAN BLE to keep collecting.",
                    color = Pal.c.amber, fontSize = 10.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            if (s == null) {
                Text("No advertisements captured for this device yet.", color = Pal.c.textSecondary, fontSize = 12.sp)
                // Exits the Column lambda early, so the list below is never composed without a
                // snapshot.
                return@Column
            }
            // Merges insights drawn from the observed traffic with those drawn from parsing the
            // payload.
            val findings = AdvAnalysis.observationInsights(s) + parsed.insights

            LazyColumn(Modifier.weight(1f)) {
                item { SectionTitle("WHAT IS THIS ADDRESS") }
                item { Block {
                    Kv("Address", s.address.kind.label + if (s.address.certain) "" else " (unconfirmed)")
                    // An empty key keeps the 72 dp indent, so this line reads as a continuation of
                    // the row above.
                    Kv("", s.address.kind.explain, dim = true)
                    s.address.note?.let { Kv("", it, dim = true) }
                    Kv("Observed", "${s.packets} packets over ${s.seenForMs / 1000}s")
                    // The interval is rounded to whole milliseconds, for example 102.6 becomes
                    // "~103 ms"; null means there are not yet enough packets to estimate it.
                    Kv("Interval", s.intervalMs?.let { "~%.0f ms".format(it) } ?: "collecting...")
                    Kv(
                        "PDU",
                        listOf(s.isLegacy?.let { if (it) "Legacy" else "Extended" } ?: "?",
                            s.connectable?.let { if (it) "connectable" else "non-connectable" } ?: "?").joinToString(", "),
                    )
                    Kv("PHY", "${AdvAnalysis.phyName(s.primaryPhy)} / ${AdvAnalysis.phyName(s.secondaryPhy)}")
                    s.txPower?.let { Kv("TX power", "$it dBm") }
                    // Hides the row when the platform reports that no advertising set ID was
                    // present.
                    s.sid?.takeIf { it != ScanResult.SID_NOT_PRESENT }?.let { Kv("Adv SID", "$it") }
                    s.periodicIntervalMs?.let { Kv("Periodic", "%.2f ms".format(it)) }
                    Kv("Payloads", "${s.payloadVariants} distinct")
                } }

                // The values for now, min and max are computed only for a non-empty list, because
                // min() and max() throw on an empty list.
                item { SectionTitle("RSSI  ${if (s.rssi.isNotEmpty()) "now ${s.rssi.last()}  min ${s.rssi.min()}  max ${s.rssi.max()} dBm" else ""}") }
                item { RssiChart(s.rssi) }

                if (findings.isNotEmpty()) {
                    item { SectionTitle("FINDINGS (${findings.size})") }
                    items(findings) { InsightRow(it) }
                }

                item { SectionTitle("AD STRUCTURES (${parsed.structures.size})") }
                // Built once per list build and then invoked once for each structure index.
                val structureItem = AdvInspectorItemContent(parsed.structures, Pal.c)
                items(parsed.structures.size) { with(structureItem) { invoke(it) } }
                if (parsed.malformedTail != null) {
                    item { Block { Text("Malformed tail: ${hex(parsed.malformedTail)}", color = Pal.c.red, fontSize = 10.sp, fontFamily = FontFamily.Monospace) } }
                }

                item { SectionTitle("RAW") }
                item { Block {
                    Text(s.raw?.let { hex(it) } ?: "-", color = Pal.c.textSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    Text(
                        "On Android, advertising data and scan response are merged here.",
                        color = Pal.c.textMuted, fontSize = 9.sp,
                    )
                } }
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}

@Composable
fun Pill(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = color),
        contentPadding = PaddingValues(horizontal = 8.dp),
        modifier = Modifier.height(28.dp),
    ) { Text(text, fontSize = 9.sp) }
}

@Composable
fun SectionTitle(t: String) = Text(
    t, color = Pal.c.green, fontSize = 10.sp, fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
)

@Composable
fun Block(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)
        .background(Pal.c.surfaceAlt, RoundedCornerShape(8.dp)).padding(10.dp), content = content)
}

@Composable
private fun Kv(k: String, v: String, dim: Boolean = false) {
    Row(Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        // A fixed-width key column lines up all values in a block.
        Text(k, color = Pal.c.textMuted, fontSize = 10.sp, modifier = Modifier.width(72.dp))
        Text(v, color = if (dim) Pal.c.textSecondary else Pal.c.text, fontSize = if (dim) 9.sp else 11.sp)
    }
}

@Composable
fun InsightRow(i: Insight) {
    // The when has no else branch, so adding a Severity value will not compile until it is given a
    // colour here.
    val col = when (i.severity) {
        Severity.WARN -> Pal.c.red
        Severity.NOTE -> Pal.c.amber
        Severity.INFO -> Pal.c.cyan
    }
    Block {
        Text(i.title, color = col, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(i.detail, color = Pal.c.textSecondary, fontSize = 10.sp)
    }
}

@Composable
private fun RssiChart(points: List<Int>) {
    Canvas(
        modifier = Modifier.fillMaxWidth().height(56.dp)
            .background(Pal.c.console, RoundedCornerShape(8.dp))
            .border(1.dp, Pal.c.border, RoundedCornerShape(8.dp))
            .padding(6.dp)
    ) {
        // A line needs at least two points, and with only one point the x step below would divide
        // by zero.
        if (points.size < 2) return@Canvas
        val lo = -100f
        val path = Path()
        points.forEachIndexed { i, r ->
            val x = size.width * i / (points.size - 1)
            // Clamps RSSI to -100..-20 dBm and maps it linearly with -20 at the top. For example,
            // -60 gives (-60 + 100) / 80 = 0.5, which places it at mid-height, and -110 is drawn
            // as -100 at the bottom.
            val y = size.height * (1f - (r.coerceIn(-100, -20) - lo) / 80f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, Pal.c.green, style = Stroke(width = 2.dp.toPx()))
    }
}
