/*
 * Serializable response choice whose message falls back to ChatMessage() when absent.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatChoice(val message: ChatMessage = ChatMessage())
