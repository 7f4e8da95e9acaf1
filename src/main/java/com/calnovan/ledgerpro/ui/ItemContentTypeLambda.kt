package com.calnovan.ledgerpro.ui

internal class ItemContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Returns the content type of the item at the given position.
     *
     * @param index The position of the item in [items].
     * @return The content type computed by [contentType] for that item.
     */
    override fun invoke(index: Int): Any? {
        // index must lie within items; a null result is allowed and means the item has no content
        // type.
        return contentType(items[index])
    }
}
