/*
 * Wraps an ordered list of chat messages as one serializable request body.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatReq(val messages: List<ChatMessage>)
