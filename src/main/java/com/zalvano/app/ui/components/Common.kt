/*
 * Shared Compose building blocks used across screens: an error strip, a stat card, the dark
 * system-styled dialog with its text line and two button styles, a canvas-drawn pack icon and a
 * bottom navigation bar. None of them holds state; callers pass in the values to show and the
 * callbacks to run, and the components decide only layout and colour. The system pieces draw from
 * the same theme colours, with sysBorder as the default accent, SysDanger for alerts and gold as
 * the highlight, so a dialog built from SystemDialog, SysBody and the Sys buttons stays
 * consistent.
 */
package com.zalvano.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zalvano.app.ui.theme.SysBg
import com.zalvano.app.ui.theme.SysDanger
import com.zalvano.app.ui.theme.SysText
import com.zalvano.app.ui.theme.gold as Gold
import com.zalvano.app.ui.theme.sysBorder

/** 错误条：有错误时显示文案与“知道了”按钮。 */
@Composable
fun ErrorBar(error: String?, onDismiss: () -> Unit) {
    // Returning before any layout means a null error takes no space at all, not even an empty
    // strip.
    if (error == null) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets long messages wrap while the dismiss button keeps its width at the
            // end of the row.
            Text(error, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onDismiss, content = ComposableSingletons.CommonKt.dismissLabel)
        }
    }
}

/** 数据卡：标题、数值（可带单位）、提示；给了 onClick 时整卡可点。 */
@Composable
fun StatCard(
    modifier: Modifier = Modifier,
    title: String,
    value: String,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
    unit: String = "",
    hint: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is given, so display-only cards get no ripple and no
    // click semantics.
    Surface(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // A space is prepended so the unit sits apart from the number; an empty unit adds
                // no text node.
                if (unit.isNotEmpty()) Text(" $unit", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            if (hint != null) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 系统弹窗正文一行：等宽字；bold 加粗，accent/gold 强调色，danger/alert 警示红。 */
@Composable
fun SysBody(
    text: String,
    bold: Boolean = false,
    danger: Boolean = false,
    textAlign: TextAlign = TextAlign.Center,
    accent: Boolean = false,
    gold: Boolean = false,
    alert: Boolean = false,
) {
    // Weight is bold whenever bold, accent or gold is set, while danger and alert change only the
    // colour.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        color = when {
            // && binds tighter than ||, so this reads danger || (alert && !gold): danger wins over
            // everything, while alert gives way to gold. For example alert=true with gold=true
            // picks Gold, but danger=true with gold=true picks SysDanger.
            danger || alert && !gold -> SysDanger
            gold -> Gold
            accent -> sysBorder
            else -> SysText
        },
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = if (bold || accent || gold) FontWeight.Bold else FontWeight.Normal,
        textAlign = textAlign,
    )
}

/** 系统弹窗主按钮；gold 为金色。 */
@Composable
fun SysConfirmButton(label: String, gold: Boolean = false, onClick: () -> Unit) {
    // The label uses SysBg as content colour over either container, and the fixed width and height
    // match SysSecondaryButton so the two stack evenly.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(46.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (gold) Gold else sysBorder, contentColor = SysBg),
    ) { Text(label, fontWeight = FontWeight.Bold) }
}

/** 系统弹窗次按钮：描边。 */
@Composable
fun SysSecondaryButton(text: String, onClick: () -> Unit) {
    // Outline and text share sysBorder, with the same shape and height as SysConfirmButton.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(46.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, sysBorder),
    ) { Text(text, color = sysBorder) }
}

/** 系统风格弹窗：深色面板、可选标题与右上角关闭；alert 时红色描边。 */
@Composable
fun SystemDialog(
    onDismiss: () -> Unit,
    title: String? = null,
    showClose: Boolean = false,
    alert: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismiss serves both the platform dismiss request (back press or outside tap) and the close
    // icon; with an empty lambda, as AuthScreen passes for activation, only the content's own
    // buttons can close the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = SysBg,
            border = BorderStroke(1.5.dp, if (alert) SysDanger else sysBorder),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The header row is built when either a title or the close icon is wanted; with
                // only showClose the empty title still takes the weight and pushes the icon to the
                // right.
                if (title != null || showClose) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(title.orEmpty(), modifier = Modifier.weight(1f), color = if (alert) SysDanger else sysBorder,
                            fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                        if (showClose) IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "关闭", tint = if (alert) SysDanger else SysText) }
                    }
                }
                // Caller content runs in this ColumnScope, so its items stack centred with 2.dp
                // spacing below the header.
                content()
            }
        }
    }
}

/** 烟盒图标：红盒身、白盖与三支烟头。 */
@Composable
fun CigPackIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Every coordinate is a fraction of the canvas size, so the icon scales with its modifier.
        // The body starts at 25% of the height and reaches the bottom (0.25 + 0.75 = 1), and the
        // lid covers the top 20% of the height from the same start.
        val w = size.width; val h = size.height
        drawRoundRect(SysDanger, Offset(0f, h * 0.25f), Size(w, h * 0.75f), CornerRadius(w * 0.12f))
        drawRoundRect(Color.White, Offset(0f, h * 0.25f), Size(w, h * 0.2f), CornerRadius(w * 0.12f))
        // The filters sit above the box, from 5% to 25% of the height. With width 100 they start
        // at x 14, 40 and 66, each 20 wide, leaving 14 on both outer sides and 6 between
        // neighbours.
        for (i in 0..2) drawRect(Color(0xFFE6A23C), Offset(w * (0.14f + i * 0.26f), h * 0.05f), Size(w * 0.2f, h * 0.2f))
    }
}

/** 底部导航：tabs 为 (路由, 名称, 选中/未选中图标)。 */
@Composable
fun BottomNavBar(current: String?, tabs: List<Triple<String, String, Pair<ImageVector, ImageVector>>>, onTab: (String) -> Unit) {
    NavigationBar(containerColor = SysBg) {
        // Each triple destructures into route, label and the icon pair, and a tab is selected only
        // when its route equals current; a null current selects none.
        tabs.forEach { (route, label, icons) ->
            val selected = route == current
            NavigationBarItem(
                selected = selected,
                onClick = { if (!selected) onTab(route) },
                icon = { Icon(if (selected) icons.first else icons.second, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
