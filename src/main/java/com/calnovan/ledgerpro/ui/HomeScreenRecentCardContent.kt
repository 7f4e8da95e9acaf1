/*
 * Builds the recent transactions card body: a placeholder when the list is empty, or else a column
 * of tappable compact rows with faint dividers between them. Every record in the list is drawn,
 * since this function sets no limit on the count. Each tap passes the tapped record to the
 * caller's callback.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnovan.ledgerpro.model.RecordItem

/**
 * Content of the HomeScreen recent transactions card: the records separated by dividers,
 * or a placeholder when there are none.
 */
@Composable
internal fun ColumnScope.HomeScreenRecentCardContent(
    recentRecords: State<List<RecordItem>>,
    onRecordClick: (RecordItem) -> Unit
) {
    SectionTitle(title = "最近交易", subtitle = "最近 5 条账单")
    if (recentRecords.value.isEmpty()) {
        HomePlaceholder(
            title = "暂无记账记录",
            subtitle = "点击右上角加号开始添加第一笔账单。"
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            recentRecords.value.forEachIndexed { index, record ->
                // A tap on a row opens that record.
                Box(modifier = Modifier.clickable { onRecordClick(record) }) {
                    CompactTransactionRow(item = record)
                }
                // Dividers go only between rows: with three records, dividers follow indexes 0 and
                // 1 but not the last one at 2, so no line trails the final row.
                if (index != recentRecords.value.lastIndex) {
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
                    )
                }
            }
        }
    }
}
