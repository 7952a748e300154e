package com.zalvano.app.data.model

import kotlinx.serialization.Serializable

/**
 * 首页静态资产。
 */
@Serializable
data class HomeAssets(
    val breakRuleWarningImage: String = "",
    val hostPanelBottomImage: String = "",
)
