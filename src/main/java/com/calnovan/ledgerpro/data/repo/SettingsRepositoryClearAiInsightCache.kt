/*
 * Removes the cached AI insight entry from a MutablePreferences, so it stays absent until it is
 * written again.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryClearAiInsightCache {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(Keys.aiInsightCache)
    }
}
