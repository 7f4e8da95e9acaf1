/*
 * Copies an account session into a preferences edit, writing every auth field, the storage mode
 * and the sync flag together.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys
import com.calnovan.ledgerpro.model.AccountSession

internal fun MutablePreferences.saveAccountSessionPrefs(
    session: AccountSession,
    avatarLocalUri: String?,
) {
    this[Keys.authBaseUrl] = session.baseUrl
    this[Keys.authToken] = session.accessToken
    this[Keys.authUserId] = session.userId
    this[Keys.authEmail] = session.email
    // Null optional values are stored as empty strings, not removed.
    this[Keys.authNickname] = session.nickname.orEmpty()
    this[Keys.authAvatarDataUrl] = session.avatarDataUrl.orEmpty()
    this[Keys.authAvatarLocalUri] = avatarLocalUri.orEmpty()
    this[Keys.storageMode] = session.storageMode.name
    this[Keys.autoSyncEnabled] = if (session.autoSyncEnabled) 1 else 0
    // Only a non-blank nickname replaces the display name; otherwise the old one stays.
    session.nickname?.takeIf { it.isNotBlank() }?.let { this[Keys.displayName] = it }
}
