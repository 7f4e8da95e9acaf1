/*
 * Wraps a downstream collector so that each list of raw usage rows reaching it is converted, field
 * by field, into category usage items.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.data.local.CategoryUsageRaw
import com.calnovan.ledgerpro.model.CategoryUsageItem

import kotlinx.coroutines.flow.FlowCollector

internal class CategoryUsageItemCollector(
    private val collector: FlowCollector<List<CategoryUsageItem>>
) : FlowCollector<List<CategoryUsageRaw>> {
    override suspend fun emit(value: List<CategoryUsageRaw>) {
        // Each list in gives one list out, of the same size and order; empty lists are forwarded
        // too.
        collector.emit(value.map {
            CategoryUsageItem(
                id = it.id,
                name = it.name,
                iconKey = it.iconKey,
                transactionCount = it.transactionCount,
                parentId = it.parentId,
                nodeType = it.nodeType
            )
        })
    }
}
