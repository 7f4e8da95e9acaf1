/*
 * Places the category card body inside an AppCard as one home screen list item, passing both State
 * holders on unread so their values are read only where they are drawn.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.CategoryRatio

/**
 * HomeScreen LazyColumn item wrapping the expense category summary in an [AppCard].
 */
@Composable
internal fun LazyItemScope.HomeScreenCategoryItem(
    categoryData: State<List<CategoryRatio>>,
    categoryTotal: State<Double>
) {
    AppCard {
        HomeScreenCategoryCardContent(
            categoryData = categoryData,
            categoryTotal = categoryTotal
        )
    }
}
