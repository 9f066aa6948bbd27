/*
 * Renders one advertising structure, picked by index from a fixed list, as a lazy-list row: a bold
 * header, then its decoded lines, then its raw bytes.
 */
package org.evvaza.evvaza.gap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.evvaza.evvaza.ui.DissColors

internal class AdvInspectorItemContent(
    private val items: List<AdStructure>,
    private val colors: DissColors,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        Block {
            // The type is padded to two hex digits, so type 9 shows as 0x09 before its name.
            Text(
                text = "0x%02X  %s".format(s.type, s.typeName),
                color = colors.text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            for (line in s.decoded) {
                Text(line, color = colors.green, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            // Shows a placeholder when the hex text of the data is empty.
            Text(
                hex(s.data).ifEmpty { "(no data)" },
                color = colors.textSubtle,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
