/*
 * Enumerates exactly two storage modes, LOCAL and CLOUD, for choosing where data is kept.
 */
package com.calnovan.ledgerpro.model

enum class StorageMode {
    LOCAL,
    CLOUD
}
