/*
 * Converts each raw income and expense summary into a monthly summary for the downstream
 * collector.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.data.local.SummaryRaw
import com.calnovan.ledgerpro.model.MonthlySummary

import kotlinx.coroutines.flow.FlowCollector

internal class MonthlySummaryCollector(
    private val collector: FlowCollector<MonthlySummary>
) : FlowCollector<SummaryRaw> {
    override suspend fun emit(value: SummaryRaw) {
        // Null income or expense totals are reported as 0.0.
        collector.emit(MonthlySummary(value.income ?: 0.0, value.expense ?: 0.0))
    }
}
