package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/** 统计 */
@Serializable
data class StatsDto(
    val totalSuccessDays: Int,
    val totalSaved: Double,
    val currentStreak: Int,
    val points: Int
)
