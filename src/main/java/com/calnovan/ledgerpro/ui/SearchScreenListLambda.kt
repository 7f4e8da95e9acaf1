/*
 * Wraps buildSearchScreenItems as a function object of type (LazyListScope) -> Unit. It can then
 * serve as a lazy list's content block, with all the screen state captured when it is built.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.RecordItem

internal class SearchScreenListLambda(
	private val records: List<RecordItem>,
	private val searchQuery: MutableState<String>,
	private val typeFilter: MutableState<String>,
	private val navController: NavHostController,
	private val pendingDelete: MutableState<RecordItem?>
) : (LazyListScope) -> Unit {
	override fun invoke(scope: LazyListScope) {
		// The records list is fixed at construction, so a different set of records needs a new
		// instance.
		buildSearchScreenItems(records, searchQuery, typeFilter, navController, pendingDelete, scope)
	}
}
