/*
 * Holds the signed-in user's profile from a login reply; fields with defaults may be left out of
 * the decoded input.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(
    val id: String,
    val email: String,
    val nickname: String? = null,
    val avatarDataUrl: String? = null,
    val storageMode: String? = null,
    val autoSyncEnabled: Boolean = false,
    val lastLoginAt: String? = null,
)
