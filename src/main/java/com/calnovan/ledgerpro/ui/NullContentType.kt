package com.calnovan.ledgerpro.ui

/**
 * Default content type for lazy list items: every item has no content type.
 */
internal data object NullContentType : (Any) -> Nothing? {
    /**
     * Every item returns null, so all items count as the same content type.
     */
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
