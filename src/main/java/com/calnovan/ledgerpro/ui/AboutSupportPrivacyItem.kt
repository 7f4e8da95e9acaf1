/*
 * Wraps PrivacyPolicySection in an AppCard to form a lazy-list item, handing the card's content
 * ColumnScope on as the section's scope.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AboutSupportPrivacyItem {

    // Card around the privacy policy section
    @Composable
    fun invoke(scope: LazyItemScope) {
                        AppCard {
                            PrivacyPolicySection.invoke(this)
                        }
    }
}
