package org.evvaza.evvaza.gap

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each entry is a val on an object, so it is created once and shared by every list that uses it.
 */
internal object InspectorListItems {
    /**
     * These headers take no state, so one instance serves every use.
     */
    internal val overviewTitle: @Composable (LazyItemScope.() -> Unit) =
        { SectionTitle("OVERVIEW") }
    internal val rawTitle: @Composable (LazyItemScope.() -> Unit) =
        { SectionTitle("RAW") }

    // Keeps the last list item clear of the navigation bar.
    internal val navigationBarSpacer: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(Modifier.navigationBarsPadding()) }
}
