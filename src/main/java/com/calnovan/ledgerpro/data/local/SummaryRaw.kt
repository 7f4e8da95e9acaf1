/*
 * Income and expense totals from the summary queries; null when no record falls in the range.
 */
package com.calnovan.ledgerpro.data.local

data class SummaryRaw(
    val income: Double?,
    val expense: Double?,
)
