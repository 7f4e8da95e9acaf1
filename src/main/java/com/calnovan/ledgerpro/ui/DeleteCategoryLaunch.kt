/*
 * Wraps a category deletion as a no-argument callback. Each invocation launches a coroutine in the
 * given scope that deletes the group and then shows a toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import com.calnovan.ledgerpro.data.local.CategoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Delete category
internal class DeleteCategoryLaunch(
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: LedgerViewModel,
    private val group: CategoryEntity
) : () -> Unit {
    override fun invoke() {
        // Repeated invocations each launch their own deletion of the same entity.
        scope.launch { deleteCategoryAndToast(context, viewModel, group) }
    }
}
