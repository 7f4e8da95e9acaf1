package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.SyncSnapshotMetaResponse

/**
 * Rules of the cloud sync that the view model shares between sign-in, restore and auto sync.
 */
object CloudSyncSupport {
    /** Equal snapshots give equal signatures, so an unchanged snapshot is not uploaded again. */
    fun signatureOf(encodedPayload: String): Int = encodedPayload.hashCode()

    fun contentSummary(meta: SyncSnapshotMetaResponse?): SnapshotContentSummary? {
        val counts = meta?.takeIf { it.success && it.hasPayload }?.meta ?: return null
        return SnapshotContentSummary(counts.records, counts.categories, counts.budgets, counts.smartChat)
    }

    /**
     * A cloud copy is worth restoring only when it holds the user's own content: records, budgets
     * or chat. Categories alone are the defaults every install has.
     */
    fun hasMeaningfulCloudPayload(meta: SyncSnapshotMetaResponse?): Boolean {
        val summary = contentSummary(meta) ?: return false
        return summary.totalCount - summary.categories > 0
    }
}
