/*
 * Searches the records already loaded from the shared paged flow. SearchScreen holds the query,
 * the type filter and the record awaiting deletion as MutableState. It keeps the pager loading
 * until its pages end and rebuilds the list from the loaded snapshot each time.
 * buildSearchScreenItems filters a record list and emits the filter card followed by the matching
 * rows, and SearchRecordCard draws one row. A record in pendingDelete opens the confirmation
 * dialog, and setting it back to null closes it.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.paging.compose.collectAsLazyPagingItems
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.dateTimeText
import com.calnovan.ledgerpro.util.moneyText
import com.calnovan.ledgerpro.util.recordColor
import kotlinx.coroutines.delay

/**
 * Searches all records by note and category name, filtered by type or picture; a record
 * opens in the editor, and deleting one asks first.
 */
@Composable
fun SearchScreen(viewModel: LedgerViewModel, nav: NavHostController, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val records = viewModel.pagedRecords.collectAsLazyPagingItems()
    val searchQuery = remember { mutableStateOf("") }
    // ALL is the default. Any value other than EXPENSE, INCOME or IMAGE also lets every record
    // through.
    val typeFilter = remember { mutableStateOf("ALL") }
    val pendingDelete = remember { mutableStateOf<RecordItem?>(null) }
    // Reading the last loaded item asks the pager for its next page, so the search reaches every record;
    // reading the first one after it keeps later refreshes of the shared pager starting at the newest record.
    // Asked again until the pages end: an access made before the list has joined the pager is dropped.
    LaunchedEffect(records.itemCount) {
        // The effect is keyed on itemCount, so it is cancelled and started again whenever the
        // count changes. While there are no items yet the loop does not run; it starts once the
        // count changes.
        while (records.itemCount > 0 && !records.loadState.append.endOfPaginationReached) {
            records[records.itemCount - 1]
            records[0]
            delay(100)
        }
    }

    // Only the records held in itemSnapshotList are searched, so the results grow as more pages
    // load.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = SearchScreenListLambda(records.itemSnapshotList.items, searchQuery, typeFilter, nav, pendingDelete),
    )

    // The dialog exists only while a record is pending. Dismissing it and cancelling it both reset
    // the state to null without deleting anything.
    if (pendingDelete.value != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("确认删除") },
            text = { Text("删除后无法恢复，确定删除这笔账单吗？") },
            confirmButton = { SearchScreenDeleteAction(scope, viewModel, context, records, pendingDelete)() },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

/**
 * The filter card, then the records whose note or category name holds the query (ignoring case)
 * and that pass the type filter (ALL, EXPENSE, INCOME, or IMAGE for records with a picture).
 */
internal fun buildSearchScreenItems(
    records: List<RecordItem>,
    searchQuery: MutableState<String>,
    typeFilter: MutableState<String>,
    navController: NavHostController,
    pendingDelete: MutableState<RecordItem?>,
    scope: LazyListScope,
) {
    // The query is trimmed, so surrounding spaces don't block a match, and an all-space query
    // counts as empty and matches every record. For example, " lunch " finds a note reading Lunch
    // Box.
    val query = searchQuery.value.trim()
    // A null category name is read as empty, so such a record matches only through its note or
    // through an empty query.
    val filteredRecords = records.filter { record ->
        val matchesQuery = query.isEmpty() ||
            record.note.contains(query, ignoreCase = true) ||
            record.categoryName.orEmpty().contains(query, ignoreCase = true)
        // IMAGE checks only for a picture and ignores the record type, so its results mix income
        // and expense.
        val matchesType = when (typeFilter.value) {
            "EXPENSE" -> record.type == RecordType.EXPENSE
            "INCOME" -> record.type == RecordType.INCOME
            "IMAGE" -> record.imageUri != null
            else -> true
        }
        matchesQuery && matchesType
    }
    // The filter card is always the first item, even when nothing matches, so the controls stay on
    // screen.
    scope.item { SearchScreenItemContent(searchQuery, typeFilter)(this) }
    if (filteredRecords.isEmpty()) {
        scope.item {
            AppCard { HomePlaceholder(title = "没有找到账单", subtitle = "换个关键词或筛选条件试试。") }
        }
    } else {
        // Record ids are the item keys. Lazy list keys must be unique, and they let Compose keep a
        // row's state when filtering shifts its index.
        scope.items(filteredRecords.size, key = { filteredRecords[it].id }) { index ->
            SearchScreenRecordItemContent(filteredRecords, navController, pendingDelete)(this, index)
        }
    }
}

/** One record in the results: a tap opens it, the bin asks to delete it. */
@Composable
internal fun SearchRecordCard(record: RecordItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The whole card opens the editor. The bin button inside it handles its own tap, so deleting
    // does not also open the record.
    AppCard(modifier = Modifier.clickable(onClick = onEdit)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryAvatar(record.categoryIconKey, Modifier.size(42.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A record without a category shows a fallback label.
                Text(
                    record.categoryName ?: "未分类",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // A blank note takes no line, so the date moves up under the name.
                if (record.note.isNotBlank()) {
                    Text(record.note, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                }
                Text(
                    dateTimeText(record.dateMillis),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (record.imageUri != null) {
                Icon(
                    Icons.Rounded.Image,
                    contentDescription = "含图片",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The sign comes from the type: INCOME gets +, and every other type gets -. A leading
            // ¥ in moneyText's text is removed so the sign takes its place; for example, a text of
            // ¥12.50 on an expense becomes -12.50.
            Text(
                (if (record.type == RecordType.INCOME) "+" else "-") + moneyText(record.amount).removePrefix("¥"),
                color = recordColor(record.type),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onDelete) {
                Icon(Icons.Rounded.DeleteOutline, contentDescription = "删除账单", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
