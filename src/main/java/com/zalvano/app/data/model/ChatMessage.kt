/*
 * Serializable pair of a role string and its message text, one chat entry.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
