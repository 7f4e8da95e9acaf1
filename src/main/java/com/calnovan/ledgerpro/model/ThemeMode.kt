/*
 * Enumerates the three theme modes; declaration order is LIGHT, DARK, SYSTEM.
 */
package com.calnovan.ledgerpro.model

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}
