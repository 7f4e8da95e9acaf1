/*
 * Plain row holder pairing a category name, rather than an id, with an amount.
 */
package com.calnovan.ledgerpro.data.local

data class CategoryExpenseRaw(
    val categoryName: String,
    val amount: Double
)
