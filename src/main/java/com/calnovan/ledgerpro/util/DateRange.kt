package com.calnovan.ledgerpro.util

/**
 * Epoch milliseconds, both ends inclusive, as the DAO's BETWEEN queries read them.
 */
data class DateRange(
    val start: Long,
    val end: Long
)
