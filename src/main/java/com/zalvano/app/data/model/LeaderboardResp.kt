/*
 * Serializable leaderboard payload holding a rank, user totals, a surpassed count and the ranked
 * item list.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardResp(
    val myRank: Int,
    val totalUsers: Int,
    val surpassedCount: Int,
    val items: List<LeaderboardItem>
)
