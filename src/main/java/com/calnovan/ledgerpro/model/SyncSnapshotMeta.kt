/*
 * Serializable snapshot tallies for records, categories, budgets and smartChat; any field missing
 * when decoded defaults to zero.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncSnapshotMeta(
    val records: Int = 0,
    val categories: Int = 0,
    val budgets: Int = 0,
    val smartChat: Int = 0
)
