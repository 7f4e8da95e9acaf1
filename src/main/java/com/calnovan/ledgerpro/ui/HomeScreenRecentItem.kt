/*
 * Wraps the recent transactions body in an AppCard as one home screen list item; the State and the
 * click callback pass straight through, so taps reach the screen's handler.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.RecordItem

/**
 * HomeScreen LazyColumn item wrapping the recent transactions in an [AppCard].
 */
@Composable
internal fun LazyItemScope.HomeScreenRecentItem(
    recentRecords: State<List<RecordItem>>,
    onRecordClick: (RecordItem) -> Unit
) {
    AppCard {
        HomeScreenRecentCardContent(
            recentRecords = recentRecords,
            onRecordClick = onRecordClick
        )
    }
}
