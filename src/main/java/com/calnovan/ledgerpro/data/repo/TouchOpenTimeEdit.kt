/*
 * Stores the current epoch-millisecond time under lastOpenAt in the given preferences.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

internal fun touchOpenTimeEdit(preferences: MutablePreferences) {
    preferences[SettingsRepository.Keys.lastOpenAt] = System.currentTimeMillis()
}
