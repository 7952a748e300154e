/*
 * Serializable login result that pairs a token string with the user record.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(val token: String, val user: UserDto)
