/*
 * Saves the auth server URL trimmed; blank input falls back to a fixed default URL.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setAuthBaseUrlPrefs(url: String) {
    this[Keys.authBaseUrl] = url.trim().ifBlank { "https://ledger-api.example" }
}
