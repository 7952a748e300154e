/*
 * Wraps the point records in one serializable object under an items field.
 */
package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointRecordsResp(val items: List<PointRecordDto>)
