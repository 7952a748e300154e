package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/** 首页数据。 */
@Serializable
data class HomeResp(
    val user: HomeUser,
    val stats: StatsDto,
    val today: TodayDto,
    val food: FoodDto,
    val assets: HomeAssets = HomeAssets(),
)
