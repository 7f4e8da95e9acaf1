/*
 * Exposes the auto-sync flag as a cold flow: each collect call starts its own upstream preferences
 * collection through AutoSyncEnabledCollector.
 */
package com.calnovan.ledgerpro.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoSyncEnabledFlow(private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoSyncEnabledCollector(collector))
    }



}
