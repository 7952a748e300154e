package com.zalvano.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** 设置页返回箭头图标。 */
@Composable
fun SettingsBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
