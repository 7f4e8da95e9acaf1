/*
 * Month budget summary that derives remainder and usage rate from budget and expense.
 */
package com.calnovan.ledgerpro.model

data class BudgetOverview(
    val monthKey: String,
    val totalBudget: Double?,
    val totalExpense: Double,
    val categoryBudgets: List<CategoryBudgetProgress>
) {
    val totalRemain: Double? get() = totalBudget?.minus(totalExpense)
    /**
     * Null or non-positive budget yields 0; spending 150 against 100 yields 1.5.
     */
    val totalUsedRate: Float
        get() = if (totalBudget == null || totalBudget <= 0.0) 0f else (totalExpense / totalBudget).toFloat()
}
