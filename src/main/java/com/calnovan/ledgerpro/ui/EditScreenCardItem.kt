/*
 * Wraps the edit screen's main form in an AppCard as one lazy list item. The class has no logic of
 * its own. Every constructor value goes unchanged to EditScreenCard, including the mutable states
 * for note, image, category, date and date-picker visibility, the list state for the remaining
 * categories, the coroutine scope and the keyboard controller. The states are passed as holders,
 * not as values. Writes made inside EditScreenCard therefore reach every other holder of the same
 * state objects.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class EditScreenCardItem(
    private val visibleGroups: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val currentGroupId: Long,
    private val selectedGroupIdState: MutableLongState,
    private val categoryIdState: MutableLongState,
    private val itemCategories: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val noteState: MutableState<String>,
    private val imageUriState: MutableState<String?>,
    private val secondaryCategories: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val visibleItems: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val scope: CoroutineScope,
    private val remainingCategoriesState: LazyListState,
    private val keyboardController: SoftwareKeyboardController?,
    private val showDatePickerState: MutableState<Boolean>,
    private val dateMillisState: MutableLongState,
    private val context: Context
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // currentGroupId goes down as a plain Long, so the card sees the value from when this item was
    // built. selectedGroupIdState carries the live value.
    AppCard(
      content = {
        EditScreenCard(
          visibleGroups = visibleGroups,
          currentGroupId = currentGroupId,
          selectedGroupIdState = selectedGroupIdState,
          categoryIdState = categoryIdState,
          itemCategories = itemCategories,
          noteState = noteState,
          imageUriState = imageUriState,
          secondaryCategories = secondaryCategories,
          visibleItems = visibleItems,
          scope = scope,
          remainingCategoriesState = remainingCategoriesState,
          keyboardController = keyboardController,
          showDatePickerState = showDatePickerState,
          dateMillisState = dateMillisState,
          context = context
        )
      }
    )
  }
}
