/*
 * Holds one month's income and expense totals and derives the balance and the expense share of
 * their combined sum.
 */
package com.calnovan.ledgerpro.model

/**
 * @property income 本月总收入。
 * @property expense 本月总支出。
 */
data class MonthlySummary(
    val income: Double,
    val expense: Double,
) {
    /** 计算本月收支余额。 */
    val balance: Double
        get() = income - expense

    /** 计算支出率：支出占本月收入和支出总额的比例。 */
    val expenseRate: Float
        get() {
            val total = income + expense
            // A zero total yields 0 rather than dividing by zero; for example, income 300 and
            // expense 100 give 100/400 = 0.25.
            return if (total == 0.0) 0f else (expense / total).toFloat()
        }
}
