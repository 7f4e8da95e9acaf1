/*
 * Stores whether the home screen shows the balance, as 1 when enabled and 0 otherwise.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setShowHomeBalancePrefs(enabled: Boolean) {
    this[Keys.showHomeBalance] = if (enabled) 1 else 0
}
