/*
 * Serializable login request body that sends an email address together with its code.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(val email: String, val code: String)
