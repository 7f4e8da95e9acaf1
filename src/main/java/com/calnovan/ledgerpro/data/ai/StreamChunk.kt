/*
 * Decodes one streamed chunk; a missing choices key gives an empty list.
 */
package com.calnovan.ledgerpro.data.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamChunk(val choices: List<StreamChoice> = emptyList())
