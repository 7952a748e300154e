package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/** 接口返回的错误响应体：{ "error": ... }。 */
@Serializable
data class ApiErrorBody(val error: ApiErrorInfo)
