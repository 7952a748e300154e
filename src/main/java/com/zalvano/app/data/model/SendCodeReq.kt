/*
 * Serializable message carrying a single email string and no other fields.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeReq(val email: String)
