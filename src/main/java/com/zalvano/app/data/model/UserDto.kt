/*
 * Serializable user record with no default values, so every field is required and a missing key
 * makes decoding fail.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
  val id: Long, val email: String, val anonymousName: String, val gender: String,
  val age: Int, val smokeYears: Int, val smokeFrequency: String, val dailyCost: Double,
  val points: Int, val createdAt: String
)
