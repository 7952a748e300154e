/*
 * Serializable reply holding a sent flag and an expiry in seconds.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/**
 * devCode defaults to null, so input that lacks it still decodes.
 */
@Serializable
data class SendCodeResp(
    val sent: Boolean,
    val expiresInSec: Int,
    val devCode: String? = null
)
