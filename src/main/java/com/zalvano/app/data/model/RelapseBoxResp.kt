/*
 * Serializable counts, per-day entries and threshold warning data.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent in input; overThreshold is read as sent, never computed here.
 */
@Serializable
data class RelapseBoxResp(
    val todayCount: Int,
    val totalCount: Int,
    val days: List<RelapseDayDto> = emptyList(),
    val recordedAt: String? = null,
    val threshold: Int = 20,
    val overThreshold: Boolean = false,
    val warningMessage: String = ""
)
