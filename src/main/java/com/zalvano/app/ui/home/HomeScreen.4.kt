/*
 * Renders the two dialogs shown after a daily settlement. The success panel shows points, running
 * totals, money saved and an optional milestone bonus, and offers a share action. The relapse
 * panel shows an alert, a warning image and the current balance. Both read a SettleResp and take
 * one onDone callback that serves as both the back handler and the final button, so the caller
 * should hide the dialog when onDone runs. StatusChip is a small label pill whose colours come
 * from its active and error flags.
 */
package com.zalvano.app.ui.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalvano.app.data.model.SettleResp
import com.zalvano.app.logic.formatMoney
import com.zalvano.app.ui.components.SysBody
import com.zalvano.app.ui.components.SysConfirmButton
import com.zalvano.app.ui.components.SystemDialog

@Composable
private fun StatusChip(label: String, active: Boolean, error: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = when {
            active && !error -> MaterialTheme.colorScheme.primaryContainer
            active && error -> MaterialTheme.colorScheme.errorContainer
            else -> MaterialTheme.colorScheme.surfaceVariant
        }
    ) {
        // 提示胶囊样式：左右10/上下5，labelMedium
        Text(
            text = if (active) "$label ✓" else "$label ·",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = when {
                // Text colours mirror the container branches above to keep each pair matched, so a
                // change to one branch needs the same change to its twin.
                active && !error -> MaterialTheme.colorScheme.onPrimaryContainer
                active && error -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Returns the plain decimal form, so -5 gives "-5" and 5 gives "5".
 */
private fun formatSignedBalance(points: Int): String {
    return points.toString()
}

// ---------------- 成功后弹窗：积分/战报面板 + 分享按钮 ---------------
@Composable
private fun SuccessDialog(result: SettleResp, nickname: String,
                          onDone: () -> Unit, context: Context) {
    SystemDialog(onBack = onDone) {
        SysBody("叮~恭喜宿主圆满完成今日戒瘾任务！", gold = false)
        SysBody("奖励${result.basePoints}积分已自动存入宿主账户余额！", gold = true)
        Spacer(Modifier.height(8.dp))
        SysBody("宿主累计完成【${result.stats.totalSuccessDays}】日戒瘾任务", gold = false)
        SysBody("累计节省【${formatMoney(result.stats.totalSaved)}】！", gold = true)
        Spacer(Modifier.height(8.dp))
        // Falls back to a generic food label when food.current is null, so this line always
        // renders.
        SysBody("等价收获：一顿【${result.food.current?.name ?: "美食"}】", gold = false)
        // 里程碑奖励
        if (result.milestoneDays != null && result.bonusPoints > 0) {
            Spacer(Modifier.height(8.dp))
            SysBody("【连续${result.milestoneDays}天】周期奖励", gold = true)
            SysBody("额外 +${result.bonusPoints} 积分已自动发放！", gold = true)
        }
        Spacer(Modifier.height(6.dp))
        buttonsRow(
            {
                // Builds a plain-text ACTION_SEND intent carrying the nickname and the total
                // success days, and wraps it in an untitled chooser. The given context is what
                // starts the activity.
                SysConfirmButton("分享战报", gold = false, onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "$nickname 已累计完成${result.stats.totalSuccessDays}日戒瘾任务！"
                        )
                    }
                    context.startActivity(Intent.createChooser(intent, null))
                })
            },
            {
                // Accepting calls the same onDone as back, so either path dismisses the dialog.
                SysConfirmButton("收下", gold = true, onClick = onDone)
            }
        )
    }
}

// ----- 破戒弹窗：系统风格告警面板 -----
@Composable
private fun SmokedDialog(result: SettleResp, warningImageUrl: String, onDone: () -> Unit) {
    SystemDialog(onBack = onDone, alert = true) {
        SysBody("叮~鉴于宿主今日破戒之举", alert = true)
        SysBody("本次破戒已记录，积分不受影响", gold = true, alert = true)
        Spacer(Modifier.height(10.dp))
        // 破戒警示大图：配置了 warningImageUrl 就显示它，否则显示肺部对比
        if (warningImageUrl.isNotEmpty()) {
            // Fit keeps the whole image visible inside the full-width, 140dp-high box.
            AsyncImage(
                model = warningImageUrl,
                contentDescription = "破戒警示图",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            LungCompare()
        }
        Spacer(Modifier.height(10.dp))
        SysBody("系统警示：吸烟严重危害肺部、血管、心肺功能，损害身体健康！", alert = true)
        Spacer(Modifier.height(6.dp))
        // Shows the raw newBalance value with no money formatting.
        SysBody("当前余额 ${result.newBalance} 分")
        SysBody("请宿主明日严格自律，务必完成戒烟任务！")
        Spacer(Modifier.height(6.dp))
        SysConfirmButton("已知晓，明日再战", gold = true, onClick = onDone)
    }
}
