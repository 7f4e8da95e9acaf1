package com.calnovan.ledgerpro.ui

internal class ItemKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Returns the key of the item at the given position.
     *
     * @param index The position of the item in [items].
     * @return The key computed by [key] for that item.
     */
    override fun invoke(index: Int): Any {
        // index must lie within items, and key should give each item a distinct value, as lazy
        // lists require unique keys.
        return key(items[index])
    }
}
