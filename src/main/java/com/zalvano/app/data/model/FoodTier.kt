/*
 * Serializable tier pairing a name with a price; the icon may be omitted from input.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FoodTier(val name: String, val price: Double, val icon: String = "")
