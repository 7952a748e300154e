/*
 * Renders a secondary-style button for confirming receipt of the reward, running onDone on tap.
 */
package com.zalvano.app.ui.home

import androidx.compose.runtime.Composable
import com.zalvano.app.ui.components.SysSecondaryButton

/**
 * "确认收下奖励" 按钮。
 *
 * @param onDone 点击回调。
 */
@Composable
fun SuccessDialogConfirmButton(onDone: () -> Unit) {
    SysSecondaryButton("确认收下奖励", onDone)
}
