/*
 * Wraps a preferences flow so that each collect starts its own upstream collection and receives
 * only the resolved auth base URL for each snapshot.
 */
package com.calnovan.ledgerpro.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthBaseUrlFlow(private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AuthBaseUrlCollector(collector))
    }



}
