/*
 * Draws the category at the given index of items as a filter chip in a lazy list row, so the index
 * must be within items. A click passes that category and the shared id states to selectCategory.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember

internal class CategoryChipItem(
    private val items: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val currentGroupId: Long,
    private val selectedGroupIdState: MutableLongState,
    private val categoryIdState: MutableLongState,
    private val itemCategories: List<com.calnovan.ledgerpro.data.local.CategoryEntity>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val category = items[index]
    // Selection is checked against the currentGroupId given to the constructor, not against
    // selectedGroupIdState, so the highlight follows only the value this instance was built with.
    val selected = currentGroupId == category.id
    val onClick = remember(category, itemCategories, selectedGroupIdState, categoryIdState) {
      { selectCategory(category, itemCategories, selectedGroupIdState, categoryIdState) }
    }
    FilterChip(
      selected = selected,
      onClick = onClick,
      label = { CategoryChipLabel(category = category) },
      leadingIcon = { CategoryChipIcon(category = category) }
    )
  }
}
