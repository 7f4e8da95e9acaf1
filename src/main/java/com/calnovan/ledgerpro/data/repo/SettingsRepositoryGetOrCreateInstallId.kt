/*
 * Stores the supplied generated id under the install-id key. It overwrites any existing value and
 * never reads the current one.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryGetOrCreateInstallId(
    private val generated: String
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.installId] = generated
    }
}
