/*
 * Presents a flow of raw summaries as a flow of monthly summaries, mapping each value only when it
 * is collected.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.data.local.SummaryRaw
import com.calnovan.ledgerpro.model.MonthlySummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MonthlySummaryFlow(
    private val source: Flow<SummaryRaw>
) : Flow<MonthlySummary> {
    override suspend fun collect(collector: FlowCollector<MonthlySummary>) {
        // The wrapping collector does the mapping.
        source.collect(MonthlySummaryCollector(collector))
    }
}
