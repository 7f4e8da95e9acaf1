/*
 * Saves the display name trimmed; blank or whitespace-only input stores a fixed default name
 * instead.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setDisplayNamePrefs(name: String) {
    this[Keys.displayName] = name.trim().ifBlank { "波普用户" }
}
