/*
 * Serializable reply to a send-code request; both timing fields default to null when the JSON
 * omits them.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val success: Boolean,
    val message: String,
    val expiresInMinutes: Int? = null,
    val resendAfterSeconds: Int? = null
)
