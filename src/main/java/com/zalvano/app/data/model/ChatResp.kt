/*
 * Defaults let decoding succeed when reply or actions are absent, yielding empty values.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatResp(
    val reply: String = "",
    val actions: List<ChatAction> = emptyList(),
)
