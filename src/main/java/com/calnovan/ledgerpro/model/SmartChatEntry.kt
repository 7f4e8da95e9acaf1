/*
 * Serializable chat entry that pairs a numeric id and a role string with its text content.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class SmartChatEntry(
    val id: Long,
    val role: String,
    val content: String
)
