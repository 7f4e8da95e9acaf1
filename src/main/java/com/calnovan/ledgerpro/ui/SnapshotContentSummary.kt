/*
 * Snapshot item counts per kind.
 */
package com.calnovan.ledgerpro.ui

data class SnapshotContentSummary(
    val records: Int,
    val categories: Int,
    val budgets: Int,
    val smartChat: Int
) {
    /**
     * Sum of all four counts, recomputed on each read; for example, 3+2+1+4 gives 10.
     */
    val totalCount: Int
        get() = records + categories + budgets + smartChat
}
