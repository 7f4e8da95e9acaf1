/*
 * One row of getMonthlyAggregate: a two-digit month label, plus income and expense totals.
 */
package com.calnovan.ledgerpro.data.local

data class MonthAggregateRaw(
    val monthLabel: String,
    val income: Double?,
    val expense: Double?,
)
