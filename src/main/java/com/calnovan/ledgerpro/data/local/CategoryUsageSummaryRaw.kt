package com.calnovan.ledgerpro.data.local

/**
 * One row of observeCategoryUsage; lastUsedMillis is null for a category no record uses.
 */
data class CategoryUsageSummaryRaw(
    val categoryId: Long,
    val categoryName: String,
    val type: String,
    val usageCount: Int,
    val lastUsedMillis: Long?
)
