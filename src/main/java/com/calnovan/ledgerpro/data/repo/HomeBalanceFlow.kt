/*
 * Adapts a preferences flow into a Boolean flow, where each collect runs its own upstream
 * collection through a new HomeBalanceCollector.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeBalanceFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HomeBalanceCollector(collector))
    }
}
