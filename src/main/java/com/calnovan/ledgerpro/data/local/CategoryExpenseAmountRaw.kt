/*
 * Plain row holder pairing a category id with an amount; Room fills such fields by matching column
 * names.
 */
package com.calnovan.ledgerpro.data.local

data class CategoryExpenseAmountRaw(
    val categoryId: Long,
    val amount: Double
)
