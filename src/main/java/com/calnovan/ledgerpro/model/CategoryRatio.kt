/*
 * Holds one category's amount, with optional nested child entries of the same shape.
 */
package com.calnovan.ledgerpro.model

data class CategoryRatio(
    val categoryId: Long,
    val categoryName: String,
    val iconKey: String,
    val amount: Double,
    val childItems: List<CategoryRatio> = emptyList()
)
