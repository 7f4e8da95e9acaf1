/*
 * A button that deletes the record held in pendingDelete. On click it takes that record, clears
 * the shared state, and then, in a coroutine, deletes the record through the view model, refreshes
 * the paged list and shows a short toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems
import com.calnovan.ledgerpro.model.RecordItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchScreenDeleteAction(
	private val scope: CoroutineScope,
	private val viewModel: LedgerViewModel,
	private val context: Context,
	private val records: LazyPagingItems<RecordItem>,
	private val pendingDelete: MutableState<RecordItem?>
) {
	@Composable
	operator fun invoke() {
		// If pendingDelete is null, the click does nothing. The state is cleared before the
		// launch, so a repeated tap finds null and returns.
		TextButton(onClick = {
			val target = pendingDelete.value ?: return@TextButton
			pendingDelete.value = null
			scope.launch {
				viewModel.deleteRecord(target.id, context)
				// This runs in the same coroutine after deleteRecord, so the list reloads only
				// once the deletion call has returned.
				records.refresh()
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
			}
		}) {
			Text("删除")
		}
	}
}
