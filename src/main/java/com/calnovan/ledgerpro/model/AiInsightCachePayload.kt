/*
 * Serializable bundle pairing insight cards with one updatedAt timestamp value.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class AiInsightCachePayload(
    val updatedAt: Long,
    val cards: List<AiInsightCard>
)
