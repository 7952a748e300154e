/*
 * Serializable wrapper that maps a JSON object's user key onto one UserDto.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class UpdateProfileResp(val user: UserDto)
