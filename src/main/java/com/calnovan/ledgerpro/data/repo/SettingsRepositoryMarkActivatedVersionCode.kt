/*
 * Stores the given version code as the last activated one in a MutablePreferences, replacing any
 * earlier value.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryMarkActivatedVersionCode(
    private val versionCode: Int
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.lastActivatedVersionCode] = versionCode
    }
}
