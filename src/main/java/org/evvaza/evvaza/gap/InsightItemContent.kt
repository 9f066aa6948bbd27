/*
 * Renders one insight row for each list index by passing the indexed item to InsightRow.
 */
package org.evvaza.evvaza.gap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InsightItemContent(private val items: List<Insight>) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        InsightRow(items[index])
    }
}
