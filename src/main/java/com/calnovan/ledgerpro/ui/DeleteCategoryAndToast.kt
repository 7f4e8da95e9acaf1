/*
 * Deletes a category through the view model, then shows a toast built from that result with the
 * given success message.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import com.calnovan.ledgerpro.data.local.CategoryEntity

internal suspend fun deleteCategoryAndToast(
    context: Context,
    viewModel: LedgerViewModel,
    group: CategoryEntity
) {
    val result = viewModel.deleteCategory(group)
    settingsToast(context, result, "分类已删除")
}
