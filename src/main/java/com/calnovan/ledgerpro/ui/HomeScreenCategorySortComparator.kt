package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.CategoryRatio

/** Orders category ratios by amount, largest first. */
class HomeScreenCategorySortComparator : Comparator<CategoryRatio> {
    override fun compare(first: CategoryRatio, second: CategoryRatio): Int {
        // The arguments are swapped to sort in descending order: amounts 30 and 50 give
        // compareValues(50, 30) > 0, so 50 comes first.
        return compareValues(second.amount, first.amount)
    }
}
