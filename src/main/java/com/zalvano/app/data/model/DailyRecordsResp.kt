/*
 * Serializable wrapper that holds a list of DailyRecordDto entries under the key items.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyRecordsResp(
    val items: List<DailyRecordDto>
)
