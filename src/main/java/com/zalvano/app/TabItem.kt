package com.zalvano.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Two icons let a tab show its selected and unselected state.
 */
private data class TabItem(
    val route: String,
    val label: String,
    val selected: ImageVector,
    val unselected: ImageVector,
)
