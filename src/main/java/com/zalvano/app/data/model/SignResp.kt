package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/** 签到返回 */
@Serializable
data class SignResp(
    val date: String,
    val signedAt: String
)
