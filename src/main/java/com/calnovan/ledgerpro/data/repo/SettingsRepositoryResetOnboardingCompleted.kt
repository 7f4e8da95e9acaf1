/*
 * Sets the onboarding-completed flag back to 0, undoing the value written by the mark-completed
 * step.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryResetOnboardingCompleted {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.onboardingCompleted] = 0
    }
}
