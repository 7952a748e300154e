/*
 * Serializable per-day record; date and status stay plain strings, and missing bonusPoints or
 * relapseCount decode as 0.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyRecordDto(
    val date: String,
    val status: String,
    val signed: Boolean,
    val settled: Boolean,
    val savedMoney: Double,
    val pointsChange: Int,
    val bonusPoints: Int = 0,
    val relapseCount: Int = 0,
)
