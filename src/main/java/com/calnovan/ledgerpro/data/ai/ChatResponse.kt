/*
 * Serializable chat response whose list of choices decodes to an empty list when the field is
 * absent.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatResponse(
    val choices: List<ChatChoice> = emptyList(),
)
