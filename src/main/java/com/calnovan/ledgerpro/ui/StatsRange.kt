/*
 * Five statistics ranges: DAY, WEEK, MONTH and YEAR, plus CUSTOM.
 */
package com.calnovan.ledgerpro.ui

enum class StatsRange {
    DAY,
    WEEK,
    MONTH,
    YEAR,
    CUSTOM
}
