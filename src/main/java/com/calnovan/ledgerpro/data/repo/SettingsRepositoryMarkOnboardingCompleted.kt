/*
 * Sets the onboarding-completed flag to 1, the int used for true, in a MutablePreferences.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryMarkOnboardingCompleted {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.onboardingCompleted] = 1
    }
}
