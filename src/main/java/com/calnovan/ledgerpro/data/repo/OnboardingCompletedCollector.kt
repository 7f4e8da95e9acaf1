/*
 * Maps each Preferences snapshot to a Boolean for the downstream collector: true only when the
 * stored value is exactly 1, and a missing key counts as 0, so false.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whether onboarding is completed (stored as 1).
 */
class OnboardingCompletedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit((value[Keys.onboardingCompleted] ?: 0) == 1)
    }
}
