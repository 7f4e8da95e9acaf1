/*
 * Wraps CloudSupportSection in an AppCard to form a lazy-list item, passing the card's content
 * ColumnScope as the section's scope.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AboutSupportCloudItem {

    // Card around the cloud support section
    @Composable
    fun invoke(scope: LazyItemScope) {
                        AppCard {
                            CloudSupportSection.invoke(this)
                        }
    }
}
