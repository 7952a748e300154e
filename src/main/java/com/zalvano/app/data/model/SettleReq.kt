/*
 * A kotlinx-serializable request body holding one boolean flag, smoked.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SettleReq(val smoked: Boolean)
