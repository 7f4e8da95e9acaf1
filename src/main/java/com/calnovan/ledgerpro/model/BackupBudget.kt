package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * A budget row of a backup; categoryId -1 is the month's total budget.
 */
@Serializable
data class BackupBudget(
    val monthKey: String,
    val categoryId: Long,
    val limitAmount: Double
)
