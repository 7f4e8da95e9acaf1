/*
 * Serializable chat request body naming the model, the message list and a streaming flag, with
 * temperature defaulting to 0.2.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatRequest(
    val model: String,
    val messages: List<AiMessage>,
    val stream: Boolean,
    val temperature: Double = 0.2,
)
