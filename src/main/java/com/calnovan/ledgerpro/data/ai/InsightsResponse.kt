/*
 * Holds serializable insight cards; a payload without the cards field decodes to an empty list.
 */
package com.calnovan.ledgerpro.data.ai

import com.calnovan.ledgerpro.model.AiInsightCard
import kotlinx.serialization.Serializable

@Serializable
internal data class InsightsResponse(
    val cards: List<AiInsightCard> = emptyList(),
)
