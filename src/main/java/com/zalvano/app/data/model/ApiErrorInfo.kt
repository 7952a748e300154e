/*
 * Serializable pair of code and message strings; decoding fails unless both fields are present.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorInfo(val code: String, val message: String)
