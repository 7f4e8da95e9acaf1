/*
 * Stores the storage mode by its enum constant name, so renaming a constant changes the saved
 * text.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys
import com.calnovan.ledgerpro.model.StorageMode

internal fun MutablePreferences.setStorageModePrefs(mode: StorageMode) {
    this[Keys.storageMode] = mode.name
}
