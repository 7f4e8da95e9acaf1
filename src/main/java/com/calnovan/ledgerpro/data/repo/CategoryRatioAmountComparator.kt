/*
 * Ranks category ratios so the largest amounts come first.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.model.CategoryRatio

// Orders by amount, highest first.
internal class CategoryRatioAmountComparator : Comparator<CategoryRatio> {
    /**
     * Swapped arguments give descending order.
     */
    override fun compare(a: CategoryRatio, b: CategoryRatio): Int = compareValues(b.amount, a.amount)
}
