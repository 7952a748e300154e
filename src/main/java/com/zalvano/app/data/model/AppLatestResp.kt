/*
 * Serializable release record where only version is required; changelog and url default to empty,
 * size to null.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppLatestResp(
    val version: String,
    val changelog: String = "",
    val size: Long? = null,
    val url: String = "",
)
