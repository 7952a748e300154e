/*
 * Immutable kotlinx.serialization leaderboard row with rank, anonymous name, points, and whether
 * it is self.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardItem(
    val rank: Int,
    val anonymousName: String,
    val points: Int,
    val isSelf: Boolean
)
