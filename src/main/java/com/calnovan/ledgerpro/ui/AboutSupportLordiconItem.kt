/*
 * Shows the Lordicon credit as a lazy-list item through LargeLogoOnlyCard, not as the AppCard row
 * used in AboutSupportCards.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AboutSupportLordiconItem {

    @Composable
    fun invoke(scope: LazyItemScope) {
        LargeLogoOnlyCard("lordicon.svg", "Lordicon")
    }
}
