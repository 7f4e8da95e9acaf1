package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AboutSupportInfoItem {

    /**
     * Shows the same info card as AboutSupportCards.appInfoCard, but as a lazy-list item.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        AppInfoVisualCard()
    }
}
