/*
 * Serializable day record with date, phase, signed and settled flags, and a result defaulting to
 * null.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TodayDto(
    val date: String,
    val phase: String,
    val signed: Boolean,
    val settled: Boolean,
    val result: String? = null,
)
