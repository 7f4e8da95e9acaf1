/*
 * Wraps the pie-chart content in an AppCard as one lazy-list item, handing down both the category
 * ratios and the selected-category holder.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.CategoryRatio

@Composable
internal fun LazyItemScope.PieCardItem(
    pieData: State<List<CategoryRatio>>,
    selectedCategory: MutableState<String?>,
) {
    AppCard {
        // Both holders are passed on unread, so this function reads no state value itself.
        PieCardContent(pieData, selectedCategory)
    }
}
