/*
 * Carries a chunk's text fragment; content stays null when its key is absent.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamDelta(val content: String? = null)
