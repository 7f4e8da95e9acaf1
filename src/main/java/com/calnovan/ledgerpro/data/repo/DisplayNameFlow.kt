/*
 * Adapts a preferences flow into a display-name flow, where each collect starts its own upstream
 * collection wrapped in a fresh DisplayNameCollector.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayNameFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DisplayNameCollector(collector))
    }
}
