/*
 * Serializable profile payload pairing a user and stats with rank among totalUsers.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResp(
    val user: UserDto,
    val stats: StatsDto,
    val rank: Int,
    val totalUsers: Int
)
