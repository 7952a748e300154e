/*
 * Serializable record holding a date string and its integer count.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RelapseDayDto(
    val date: String,
    val count: Int
)
