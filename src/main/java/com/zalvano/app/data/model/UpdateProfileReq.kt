/*
 * Serializable profile update request whose three fields each default to null.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileReq(
    val age: Int? = null,
    val dailyCost: Double? = null,
    val smokeFrequency: String? = null,
)
