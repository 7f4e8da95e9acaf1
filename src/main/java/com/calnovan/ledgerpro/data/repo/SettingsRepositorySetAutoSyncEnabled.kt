/*
 * Stores the auto-sync flag as an integer, 1 for enabled and 0 for disabled.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setAutoSyncEnabledPrefs(enabled: Boolean) {
    this[Keys.autoSyncEnabled] = if (enabled) 1 else 0
}
