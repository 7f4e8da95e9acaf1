package com.calnovan.ledgerpro.data.local

/**
 * Room fills each field from the result column of the same name.
 */
data class CategoryExpenseRaw(
    val categoryId: Long,
    val categoryName: String,
    val iconKey: String,
    val amount: Double
)
