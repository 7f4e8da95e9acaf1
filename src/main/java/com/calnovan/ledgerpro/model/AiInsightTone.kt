/*
 * Serializable set of four tones; each card carries exactly one.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
enum class AiInsightTone {
    WARNING,
    POSITIVE,
    BUDGET,
    NEUTRAL
}
