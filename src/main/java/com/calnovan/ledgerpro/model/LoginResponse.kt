/*
 * Serializable login reply carrying a success flag, a message, an access token and the user.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Boolean,
    val message: String,
    val accessToken: String,
    val user: LoginUser,
)
