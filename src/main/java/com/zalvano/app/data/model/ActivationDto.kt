/*
 * Pair of Double amounts that kotlinx.serialization can encode; neither field has a default, so
 * both must be present when decoding.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivationDto(val monthSaved: Double, val dailyCost: Double)
