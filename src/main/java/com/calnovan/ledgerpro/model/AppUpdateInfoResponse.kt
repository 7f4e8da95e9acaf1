/*
 * Serializable update-check reply; minimumSupportedVersionCode, notes and force have defaults, so
 * input lacking them still decodes.
 */
package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfoResponse(
    val success: Boolean,
    val latestVersionName: String,
    val latestVersionCode: Int,
    val minimumSupportedVersionCode: Int = 1,
    val notes: List<String> = emptyList(),
    val downloadUrl: String,
    val force: Boolean = false
)
