/*
 * Serializable chat message pairing a role with its text content.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiMessage(
    val role: String,
    val content: String
)
