/*
 * Pairs a month label with income and expense Double values for one trend entry.
 */
package com.calnovan.ledgerpro.model

data class TrendPoint(
    val monthLabel: String,
    val income: Double,
    val expense: Double
)
