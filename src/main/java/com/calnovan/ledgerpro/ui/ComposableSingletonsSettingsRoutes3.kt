package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsRoutes3 {

    /**
     * Shows the same info card as lambda-1, but as a lazy-list item.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        AppInfoVisualCard()
    }
}
