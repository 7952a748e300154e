/*
 * A kotlinx-serializable result with point totals, balance, and nested stats and food data;
 * milestoneDays defaults to null, so input may omit it.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SettleResp(
    val resultType: String,
    val date: String,
    val signed: Boolean,
    val pointsChange: Int,
    val basePoints: Int,
    val bonusPoints: Int,
    val milestoneDays: Int? = null,
    val newBalance: Int,
    val stats: StatsDto,
    val food: FoodDto
)
