package com.calnovan.ledgerpro

/**
 * Build-time settings, filled from the pom's properties by the build (as Gradle's buildConfigField
 * would). A real build passes its own values with -Dauth.base.url=... -Dai.base.url=... and so on.
 */
object BuildConfig {
    const val DEFAULT_AUTH_BASE_URL = "${auth.base.url}"
    const val AI_BASE_URL = "${ai.base.url}"
    const val AI_MODEL = "${ai.model}"
    const val AI_API_KEY = "${ai.api.key}"
}
