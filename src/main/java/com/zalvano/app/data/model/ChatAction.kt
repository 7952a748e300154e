/*
 * Serializable tool, ok and detail record; every field has a default, so an empty object decodes.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatAction(
    val tool: String = "",
    val ok: Boolean = false,
    val detail: String = "",
)
