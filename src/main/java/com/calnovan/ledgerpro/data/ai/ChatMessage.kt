/*
 * Serializable chat message carrying only text content, which decodes to an empty string when
 * absent.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ChatMessage(
    val content: String = "",
)
