/*
 * Builds an AccountSession from a logged-in user plus the server address and access token.
 */
package com.calnovan.ledgerpro.model

fun LoginUser.toAccountSession(
    baseUrl: String,
    accessToken: String,
    avatarLocalUri: String? = null
): AccountSession {
    // A null storageMode, or a name StorageMode.valueOf rejects, becomes LOCAL instead of
    // throwing; baseUrl loses surrounding whitespace.
    return AccountSession(
        userId = id,
        email = email,
        accessToken = accessToken,
        baseUrl = baseUrl.trim(),
        nickname = nickname,
        avatarDataUrl = avatarDataUrl,
        avatarLocalUri = avatarLocalUri,
        storageMode = storageMode?.let { raw -> runCatching { StorageMode.valueOf(raw) }.getOrNull() } ?: StorageMode.LOCAL,
        autoSyncEnabled = autoSyncEnabled
    )
}
