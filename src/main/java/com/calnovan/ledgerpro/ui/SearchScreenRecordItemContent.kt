/*
 * Renders one filtered record as a SearchRecordCard inside a lazy list. Edit navigates to the
 * editor route for the record's id. Delete only stores the record in pendingDelete, for the delete
 * button to act on.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.RecordItem

internal class SearchScreenRecordItemContent(
	private val filteredRecords: List<RecordItem>,
	private val navController: NavHostController,
	private val pendingDelete: MutableState<RecordItem?>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must lie within filteredRecords; an out-of-range index throws.
		val item = filteredRecords[index]
		SearchRecordCard(
			record = item,
			onEdit = { navController.navigate("editor/" + item.id) },
			onDelete = { pendingDelete.value = item }
		)
	}
}
