/*
 * Decodable payload bundling a token string with a UserDto and an ActivationDto.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResp(val token: String, val user: UserDto, val activation: ActivationDto)
