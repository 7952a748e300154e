/*
 * Immutable kotlinx.serialization record pairing an anonymous name with a daily cost and integer
 * points.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeUser(
    val anonymousName: String,
    val dailyCost: Double,
    val points: Int
)
