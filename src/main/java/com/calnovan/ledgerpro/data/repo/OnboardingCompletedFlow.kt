package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect starts its own upstream collection through a fresh
 * OnboardingCompletedCollector.
 */
class OnboardingCompletedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OnboardingCompletedCollector(collector))
    }
}
