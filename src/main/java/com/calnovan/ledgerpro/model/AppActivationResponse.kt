/*
 * Serializable activation reply holding a success flag and a text message.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class AppActivationResponse(
    val success: Boolean,
    val message: String
)
