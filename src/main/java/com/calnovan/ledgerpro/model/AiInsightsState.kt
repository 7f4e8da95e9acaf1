/*
 * Cards, optional update time and loading flag; defaults mean empty, idle, untimed.
 */
package com.calnovan.ledgerpro.model

data class AiInsightsState(
    val cards: List<AiInsightCard> = emptyList(),
    val updatedAt: Long? = null,
    val isLoading: Boolean = false
)
