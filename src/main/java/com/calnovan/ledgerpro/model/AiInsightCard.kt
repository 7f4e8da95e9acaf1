/*
 * Serializable insight card: title, summary and detail text, plus one tone.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class AiInsightCard(
    val title: String,
    val summary: String,
    val detail: String,
    val tone: AiInsightTone
)
