/*
 * Suspends for delayMillis, then asks the model to sync its snapshot; cancelling during the delay
 * skips the sync.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import kotlinx.coroutines.delay

private suspend fun snapshotSyncAfterDelay(delayMillis: Long, model: LedgerViewModel, context: Context) {
    delay(delayMillis)
    model.syncSnapshotIfNeeded(context)
}
