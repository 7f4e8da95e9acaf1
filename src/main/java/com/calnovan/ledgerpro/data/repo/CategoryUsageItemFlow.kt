/*
 * Presents lists of raw usage rows as lists of category usage items, converting each list only
 * when a collector pulls it.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.data.local.CategoryUsageRaw
import com.calnovan.ledgerpro.model.CategoryUsageItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryUsageItemFlow(
    private val source: Flow<List<CategoryUsageRaw>>
) : Flow<List<CategoryUsageItem>> {
    override suspend fun collect(collector: FlowCollector<List<CategoryUsageItem>>) {
        // Each collect call calls collect on the source again.
        source.collect(CategoryUsageItemCollector(collector))
    }
}
