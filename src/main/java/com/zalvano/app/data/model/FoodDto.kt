/*
 * Serializable snapshot of a saved amount, progress and count; the current and next tiers may be
 * missing and then read as null.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FoodDto(
    val savedAmount: Double,
    val current: FoodTier? = null,
    val next: FoodTier? = null,
    val progress: Double,
    val equivalentCount: Int
)
