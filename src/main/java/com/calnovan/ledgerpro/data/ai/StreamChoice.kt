/*
 * Holds one choice of a streamed chunk; a missing delta decodes as an empty StreamDelta.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamChoice(val delta: StreamDelta = StreamDelta())
