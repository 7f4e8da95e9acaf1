package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.CategoryRatio

/** Orders category ratios by amount, largest first. */
class HomeScreenCategorySortComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // The arguments are swapped to sort in descending order: amounts 30 and 50 give
        // compareValues(50, 30) > 0, so 50 comes first. Both casts throw unless T is
        // CategoryRatio.
        return compareValues((second as CategoryRatio).amount, (first as CategoryRatio).amount)
    }
}
