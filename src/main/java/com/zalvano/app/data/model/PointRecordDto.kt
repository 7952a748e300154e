/*
 * Holds one serializable record of a change amount and the balance that follows it.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any field is missing.
 */
@Serializable
data class PointRecordDto(
    val id: Long,
    val type: String,
    val changeAmount: Int,
    val balanceAfter: Int,
    val note: String,
    val createdAt: String
)
