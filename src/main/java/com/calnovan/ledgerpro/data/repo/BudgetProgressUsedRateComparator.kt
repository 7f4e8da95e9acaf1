/*
 * Sorts budget progress entries by how much of each budget is used, so the most used come first.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.model.CategoryBudgetProgress

// Orders by used rate, highest first.
internal class BudgetProgressUsedRateComparator : Comparator<CategoryBudgetProgress> {
    /**
     * Passing b before a reverses the natural ascending order.
     */
    override fun compare(a: CategoryBudgetProgress, b: CategoryBudgetProgress): Int =
        compareValues(b.usedRate, a.usedRate)
}
