/*
 * Pairs a category's spending limit with its used amount, and derives the remainder and the used
 * fraction.
 */
package com.calnovan.ledgerpro.model

data class CategoryBudgetProgress(
    val categoryId: Long,
    val categoryName: String,
    val iconKey: String,
    val limitAmount: Double,
    val usedAmount: Double
) {
    val remainAmount: Double
        get() = limitAmount - usedAmount

    /**
     * A limit of zero or below gives 0; otherwise 150 used of 100 gives 1.5, so the rate can
     * exceed 1.
     */
    val usedRate: Float
        get() = if (limitAmount <= 0.0) 0f else (usedAmount / limitAmount).toFloat()
}
