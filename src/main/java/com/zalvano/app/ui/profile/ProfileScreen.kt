/*
 * Renders the personal-centre screen in Jetpack Compose. It gets a ProfileViewModel built from the
 * application's repository, collects its UiState and redraws the whole page from that one state on
 * each emission. Until a profile is present it shows only a loading line. After that it stacks a
 * profile card, two rows of stat cards, the relapse-box card, a two-tab record list and a logout
 * button in one vertically scrolling column. User actions go to view-model methods, and the screen
 * shows the state they produce; only the sprite bubble's visibility is kept locally.
 */
package com.zalvano.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.DailyRecordDto
import com.zalvano.app.data.model.PointRecordDto
import com.zalvano.app.data.model.RelapseBoxResp
import com.zalvano.app.data.model.SMOKE_FREQUENCY_OPTIONS
import com.zalvano.app.logic.formatMoney
import com.zalvano.app.logic.formatSigned
import com.zalvano.app.logic.recordLabel
import com.zalvano.app.ui.components.CigPackIcon
import com.zalvano.app.ui.components.ErrorBar
import com.zalvano.app.ui.components.SpriteBubbleDialog
import com.zalvano.app.ui.components.StatCard
import com.zalvano.app.ui.components.SysBody
import com.zalvano.app.ui.components.SysConfirmButton
import com.zalvano.app.ui.components.SysSecondaryButton
import com.zalvano.app.ui.components.SystemDialog
import com.zalvano.app.ui.theme.Bad
import com.zalvano.app.ui.theme.Good
import com.zalvano.app.ui.theme.SysBg
import com.zalvano.app.ui.theme.SysDanger
import com.zalvano.app.ui.theme.SysText
import com.zalvano.app.ui.theme.SysTextDim

/**
 * 个人中心页：资料卡 / 个人统计 / 破戒盒卡 / 记录列表 / 编辑弹窗 / 退出。
 * 整页统一加 horizontal padding=16。
 */
@Composable
fun ProfileScreen(onLogout: () -> Unit, onBack: () -> Unit = {}) {
    // The application must be a ZalvanoApplication, or this cast throws.
    val app = LocalContext.current.applicationContext as ZalvanoApplication
    // viewModel() keeps one instance per ViewModelStoreOwner and uses the factory only when it
    // first creates it, so later recompositions reuse the same view model and ignore a new
    // factory.
    val vm: ProfileViewModel = viewModel(factory = ProfileFactory(app.repository))
    // Collection pauses while the lifecycle is below STARTED. Each new UiState recomposes every
    // part of the screen that reads ui.
    val ui by vm.ui.collectAsStateWithLifecycle()

    // 控制精灵气泡弹窗显示
    var sprite by remember { mutableStateOf(false) }

    // Copied into a local so that the null check below can smart-cast it; a property read through
    // ui cannot be narrowed that way.
    val p = ui.profile

    // The record lists further down are plain for loops, not lazy lists, so they can sit inside
    // this vertically scrolling column; every row is composed at once.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The 16dp horizontal padding above applies to every child, so cards and buttons are inset
        // from both screen edges.
        Spacer(Modifier.height(12.dp))
        // 标题行
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("个人中心", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The back action is only a callback; it defaults to doing nothing when the caller
            // passes none.
            IconButton(onClick = onBack) { Text("返回") }
        }

        Spacer(Modifier.height(4.dp))
        // The error bar is placed before the loading check, so an error from the view model stays
        // visible even while the placeholder is showing.
        ErrorBar(ui.error, onDismiss = { vm.dismissError() })

        // The placeholder stays while either flag holds. If loading ends with no profile, for
        // example after a failed fetch, the page keeps showing it, with only the error bar above.
        if (ui.loading || p == null) {
            Box(Modifier.fillMaxWidth().padding(top = 100.dp), contentAlignment = Alignment.Center) {
                Text("数据加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(24.dp))
        } else {
            // Inside this branch p is known to be non-null, so prof can be read without null
            // checks by every card below.
            val prof = p
            Spacer(Modifier.height(8.dp))

            // ═════════════════ 第 1 张：资料卡 ═════════════════
            val boxShape = RoundedCornerShape(18.dp)
            // The profile card has a 1dp outline and a small shadow; its tonal elevation is 0 so
            // the surface colour is not tinted.
            Surface(
                modifier = Modifier.fillMaxWidth(), shape = boxShape,
                color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp,
                shadowElevation = 1.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // The inner padding plus the 14dp spacer below give the top of the card more room
                // than its bottom.
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            CigPackIcon(modifier = Modifier.size(28.dp, 36.dp))
                            Spacer(Modifier.padding(start = 10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("破戒烟盒",
                                    color = SysDanger,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace)
                                Text("「我想抽烟 · JUST ONE」每一支都记录在案",
                                    color = SysTextDim,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // Opening the editor only asks the view model; the dialog at the end of
                        // this function appears once ui.showEdit turns true.
                        TextButton(onClick = vm::openEdit) { Text("编辑资料") }
                    }
                    Spacer(Modifier.height(12.dp))
                    // 数值
                    Row(verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The large number on the profile card is the same points balance that
                            // the first stat card shows.
                            Text("${prof.stats.points}", color = SysText, fontSize = 28.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // ═════════════════ 第 2 排：统计卡 ═════════════════
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A negative balance is drawn in the error colour. Tapping the card opens the
                // sprite bubble dialog below.
                StatCard(Modifier.weight(1f), "积分余额", "${prof.stats.points}", if (prof.stats.points < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface, "分", onClick = { sprite = true })
                // The unit is passed by name because the colour argument before it is left at its
                // default.
                StatCard(Modifier.weight(1f), "累计成功天数", "${prof.stats.totalSuccessDays}", unit = "天")
                // The amount goes through formatMoney, so its text depends on that helper; only
                // the unit label is fixed here.
                StatCard(Modifier.weight(1f), "累计节省", formatMoney(prof.stats.totalSaved), MaterialTheme.colorScheme.primary, "元")
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatCard(Modifier.weight(1f), "当前连续自律", "${prof.stats.currentStreak}", unit = "天")
                // A rank of 0 or less shows a dash instead of a position; for example, rank 3
                // gives "第3名".
                val rankText = if (prof.rank > 0) "第${prof.rank}名" else "—"
                val rankSub = "共 ${prof.totalUsers} 人"
                // The total user count goes in the unit slot, so it appears as the secondary text
                // under the rank.
                StatCard(Modifier.weight(1f), "全网排名", rankText, MaterialTheme.colorScheme.primary, rankSub)
            }

            Spacer(Modifier.height(14.dp))

            // ═════════════════ 第 2 张：破戒盒 ═════════════════
            RelapseBoxCard(ui.relapseBox)

            Spacer(Modifier.height(18.dp))

            // ═════════════════ 第 3 张：记录 Tab ═════════════════
            RecordTabs(ui, vm)

            Spacer(Modifier.height(18.dp))
            val btnShape = RoundedCornerShape(14.dp)
            // The onLogout callback is handed to the view model, which decides when to call it.
            OutlinedButton(onClick = { vm.logout(onLogout) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = btnShape) { Text("🚪 退出登录") }
            Spacer(Modifier.height(28.dp))
        }
    }

    // 精灵气泡弹窗
    if (sprite) {
        // The dialog's dismiss lambda clears the local flag, and that removes it from composition.
        SpriteBubbleDialog { sprite = false }
    }

    // 编辑弹窗
    if (ui.showEdit) {
        // The edit dialog is outside the scrolling column and depends only on ui.showEdit, so it
        // can show even while the page is still loading.
        SystemDialog(onDismiss = { vm.closeEdit() }) {
            SysBody("宿主资料修改", true)
            Spacer(Modifier.height(10.dp))
            // The fields are controlled: each keystroke goes to the view model, and the field
            // shows whatever editAge the state then holds. The number keyboard is only a hint;
            // this screen does not filter what is typed.
            OutlinedTextField(value = ui.editAge, onValueChange = vm::editAge, label = { Text("年龄") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.height(8.dp))
            // Cost is kept as raw text in the state; any parsing of the decimal string happens
            // outside this screen.
            OutlinedTextField(value = ui.editCost, onValueChange = vm::editCost, label = { Text("单支成本(元)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Spacer(Modifier.height(10.dp))
            Text("抽烟频率", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())
            val freqOpts = SMOKE_FREQUENCY_OPTIONS
            // Maps the stored frequency code to its position in the options. A code that is not
            // found gives -1, which is raised to 0, so the first option is shown and selected.
            val freqIndex = freqOpts.indexOfFirst { it.first == ui.editFrequency }.coerceAtLeast(0)
            // The label above the slider is the display text (second) of the selected option, not
            // its code.
            Text(freqOpts[freqIndex].second, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center)
            // With valueRange 0..lastIndex and steps = size - 2 the slider snaps to exactly one
            // stop per option; for 5 options the range is 0..4 with 3 inner steps, giving stops
            // 0,1,2,3,4. toInt truncates the float, and coerceIn keeps the index inside the list.
            Slider(value = freqIndex.toFloat(), onValueChange = { v: Float -> val idx = v.toInt().coerceIn(0, freqOpts.lastIndex); vm.editFrequency(freqOpts[idx].first) }, valueRange = 0f..freqOpts.lastIndex.toFloat(), steps = freqOpts.size - 2, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            SysBody("提示：抽烟成本修改后仅对后续天数生效，历史数据保持不变", textAlign = TextAlign.Start)
            Spacer(Modifier.height(12.dp))
            // The label follows ui.busy; the click always goes to vm::saveEdit.
            SysConfirmButton(label = if (ui.busy) "保存中…" else "保存修改", onClick = vm::saveEdit)
            Spacer(Modifier.height(8.dp))
            SysSecondaryButton(text = "取消", onClick = vm::closeEdit)
        }
    }
}

// ═════════════════════════════════════════════════════════
// 破戒盒卡片
// ═════════════════════════════════════════════════════════
@Composable
private fun RelapseBoxCard(box: RelapseBoxResp?) {
    // The card has three states: null box shows a reading message, a zero total shows a praise
    // line, and anything else shows counts, optional alerts and per-day rows.
    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = SysBg, border = BorderStroke(1.5.dp, SysDanger.copy(alpha = 0.7f))
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CigPackIcon(modifier = Modifier.size(28.dp, 36.dp))
                Spacer(Modifier.padding(start = 10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("破戒烟盒", color = SysDanger, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text("「我想抽烟 · JUST ONE」每一支都记录在案", color = SysTextDim, style = MaterialTheme.typography.labelSmall)
                }
                // The count badge appears only when there is at least one recorded cigarette, so
                // an empty or loading box shows none.
                if (box != null && box.totalCount > 0) {
                    Surface(shape = RoundedCornerShape(8.dp), color = SysDanger.copy(alpha = 0.15f), border = BorderStroke(1.dp, SysDanger.copy(alpha = 0.6f))) {
                        Text("${box.totalCount}")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (box == null) {
                Text("读取中…", color = SysTextDim, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            } else if (box.totalCount == 0) {
                Text("盒子空空如也，宿主保持得很好！", color = Good, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            } else {
                Row(Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Today's count turns the danger colour as soon as it is above zero; zero
                        // uses the normal text colour.
                        Text("${box.todayCount}", color = if (box.todayCount > 0) SysDanger else SysText, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, fontSize = 28.sp)
                        Text("今日破戒（支）", color = SysTextDim, style = MaterialTheme.typography.labelSmall)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${box.totalCount}", color = SysDanger, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, fontSize = 28.sp)
                        Text("累计入盒（支）", color = SysTextDim, style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (box.todayCount > 0) {
                    Spacer(Modifier.height(10.dp))
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = SysDanger.copy(alpha = 0.12f), border = BorderStroke(1.dp, SysDanger.copy(alpha = 0.45f))) { Text("") }
                }
                // The warning needs both the threshold flag and a non-empty message; a flag with
                // an empty message shows nothing.
                if (box.overThreshold && box.warningMessage.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = SysDanger.copy(alpha = 0.2f), border = BorderStroke(1.dp, SysDanger)) {
                        Text(box.warningMessage)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Only the first seven entries, in the order the response lists them, get a row;
                // this card does no sorting.
                for (dto in box.days.take(7)) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(dto.date, color = SysTextDim, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.weight(1f))
                        // Days with three or more cigarettes are drawn in the danger colour, so 2
                        // stays normal and 3 is highlighted.
                        Text("${dto.count} 支", color = if (dto.count >= 3) SysDanger else SysText, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    }
                }
                // When days are cut off, a footer gives the full count; for example 10 days show 7
                // rows and "共 10 天有记录".
                if (box.days.size > 7) {
                    Text("… 共 ${box.days.size} 天有记录", color = SysTextDim, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

// ═════════════════════════════════════════════════════════
// 记录 Tab（积分明细 / 打卡记录）
// ═════════════════════════════════════════════════════════
@Composable
private fun RecordTabs(ui: ProfileViewModel.UiState, vm: ProfileViewModel) {
    val tabs = listOf("积分明细", "打卡记录")
    // The selected tab comes from ui.tab, and tapping a tab only asks the view model to switch;
    // the highlight moves once the state changes.
    TabRow(selectedTabIndex = ui.tab) {
        tabs.forEachIndexed { idx, t -> Tab(selected = ui.tab == idx, onClick = { vm.switchTab(idx) }, text = { Text(t) }) }
    }
    Spacer(Modifier.height(10.dp))

    // Only index 0 shows point records; any other tab value falls through to the daily records.
    if (ui.tab == 0) {
        PointRecordList(ui.pointRecords)
    } else {
        DailyRecordList(ui.dailyRecords)
    }
}

/**
 * Lists point changes one card per record, with note, shortened time, signed amount and the
 * balance after the change.
 */
@Composable
private fun PointRecordList(list: List<PointRecordDto>) {
    // Returning early is allowed in a composable; an empty list emits only the hint and no cards.
    if (list.isEmpty()) { EmptyHint("暂无积分明细"); return }
    for (r in list) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.note, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    // Only the first 16 characters of the timestamp are shown; a shorter string is
                    // shown whole.
                    Text(r.createdAt.take(16), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
                }
                // Colour follows the sign: positive uses Good, negative uses Bad, and zero uses
                // the neutral on-surface-variant colour.
                Text(formatSigned(r.changeAmount), style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace,
                    color = if (r.changeAmount > 0) Good else if (r.changeAmount < 0) Bad else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.padding(start = 12.dp))
                Text("余额 ${r.balanceAfter}", style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Lists daily check-ins one card per record, with date, status tag, money saved, any cycle bonus
 * and the signed points change.
 */
@Composable
private fun DailyRecordList(list: List<DailyRecordDto>) {
    if (list.isEmpty()) { EmptyHint("暂无打卡记录"); return }
    for (r in list) {
        // recordLabel turns the status into display text and a kind string; the kind alone picks
        // the tag colours in StatusTag.
        val lb = recordLabel(r.status)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(r.date, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.padding(start = 10.dp))
                StatusTag(lb.text, lb.kind)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    // A dash replaces the amount when nothing was saved, that is when savedMoney
                    // is zero or less.
                    Text(if (r.savedMoney > 0) "省 ${formatMoney(r.savedMoney)}" else "—", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    // The bonus line appears only for a positive bonus, so most rows keep a single
                    // line on the right.
                    if (r.bonusPoints > 0) {
                        Text("周期奖励 +${r.bonusPoints}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                }
                Spacer(Modifier.padding(start = 10.dp))
                Text(formatSigned(r.pointsChange), style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace,
                    color = if (r.pointsChange > 0) Good else if (r.pointsChange < 0) Bad else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Draws a small rounded tag whose background and text colours come from a fixed kind string.
 */
@Composable
private fun StatusTag(text: String, kind: String) {
    // "pending" and any unknown kind get the same neutral colours; only "good" and "bad" get their
    // own.
    val (bg, fg) = when (kind) {
        "good" -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        "bad" -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.error
        "pending" -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(shape = RoundedCornerShape(6.dp), color = bg) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = fg, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Centred placeholder text with 40dp of vertical padding, used when a record list is empty.
 */
@Composable
private fun EmptyHint(s: String) {
    // The box fills the width so the text centres across the page, not just within its own size.
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) { Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
