/*
 * Pairs a success flag with a required LoginUser; user has no default, so decoding input without
 * it fails.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
    val success: Boolean,
    val user: LoginUser
)
