/*
 * Holds one account's identity, access token, server base URL, optional profile fields and storage
 * and sync settings, serializable with kotlinx.serialization.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required; when decoding, omitted fields take their defaults:
 * null, StorageMode.LOCAL and false.
 */
@Serializable
data class AccountSession(
    val userId: String,
    val email: String,
    val accessToken: String,
    val baseUrl: String,
    val nickname: String? = null,
    val avatarDataUrl: String? = null,
    val avatarLocalUri: String? = null,
    val storageMode: StorageMode = StorageMode.LOCAL,
    val autoSyncEnabled: Boolean = false
)
