/*
 * Serializable registration payload of email and code plus gender, age, smokeYears, frequency and
 * dailyCost.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(
    val email: String,
    val code: String,
    val gender: String,
    val age: Int,
    val smokeYears: Int,
    val frequency: String,
    val dailyCost: Double
)
