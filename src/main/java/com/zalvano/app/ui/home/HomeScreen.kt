/*
 * Renders the home panel and its dialogs from a single HomeViewModel state. The view model is
 * created through HomeFactory with the application's repository, and its ui flow is collected with
 * lifecycle awareness. A lifecycle observer reloads data on every resume, and each new data
 * snapshot is pushed to the home-screen widget. The scrolling column shows a header sign button,
 * the error bar, a loading or empty placeholder, and then the stat, today-status and food-exchange
 * cards, the phase-driven action buttons, the shop link and an optional bottom image. The dialogs
 * below the column are chosen only by ui flags, and every tap is forwarded to a view-model method,
 * so the screen keeps no state of its own except the scroll position.
 */
package com.zalvano.app.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.DailyRecordDto
import com.zalvano.app.data.model.HomeResp
import com.zalvano.app.data.model.SettleResp
import com.zalvano.app.logic.TodayPhase
import com.zalvano.app.logic.foodHeadline
import com.zalvano.app.logic.formatMoney
import com.zalvano.app.logic.phaseBanner
import com.zalvano.app.logic.phaseButtons
import com.zalvano.app.ui.components.ErrorBar
import com.zalvano.app.ui.components.SpriteBubbleDialog
import com.zalvano.app.ui.components.StatCard
import com.zalvano.app.ui.components.SysBody
import com.zalvano.app.ui.components.SysConfirmButton
import com.zalvano.app.ui.components.SysSecondaryButton
import com.zalvano.app.ui.components.SystemDialog
import com.zalvano.app.ui.theme.SysDanger
import com.zalvano.app.ui.theme.sysBorder
import com.zalvano.app.widget.QuitWidgetProvider
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun HomeScreen() {
    // 通过工厂创建带 Repository 参数的 ViewModel
    val app = LocalContext.current.applicationContext as ZalvanoApplication
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner. The
    // factory is used only the first time, so later recompositions reuse the same view model and
    // repository.
    val vm: HomeViewModel = viewModel(factory = HomeFactory(app.repository))
    // Collection pauses while the lifecycle is below STARTED, so the ui state stops updating in
    // the background.
    val uiDelegate = vm.ui.collectAsStateWithLifecycle()
    val ui by uiDelegate
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // ★★★ 回到前台时重新加载首页数据 ★★★
    DisposableEffect(lifecycleOwner) {
        // addObserver brings a new observer up to the owner's current state. If the screen is
        // already resumed, ON_RESUME is delivered immediately, so refresh() runs on first composition
        // as well as on every return to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a new owner disposes the old observer before a
        // new one is registered. Without this removal the observer would outlive the composition
        // and keep calling refresh().
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 首页数据变化时同步刷新桌面小组件
    LaunchedEffect(ui.data) {
        // The effect restarts whenever ui.data changes by equality. While data is null nothing is
        // pushed, so the widget keeps its last streak, points and signed or settled flags.
        ui.data?.let {
            QuitWidgetProvider.push(
                context,
                it.stats.currentStreak,
                it.stats.points,
                it.today.signed,
                it.today.settled
            )
        }
    }
    val scroll = rememberScrollState()
    // verticalScroll is applied before padding, so the horizontal padding belongs to the scrolled
    // content.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(12.dp))

        // 页面标题
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text("宿主面板", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(
                    "叮~系统实时监控宿主戒断状态",
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // This header button compares the raw phase string with "SIGNIN_OPEN". The large sign
            // button further down uses phaseButtons instead, but both call vm.sign(), and both are
            // disabled while ui.busy is true.
            Button(
                onClick = { vm.sign() },
                enabled = ui.data?.today?.phase == "SIGNIN_OPEN" && !ui.busy,
                shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
            ) {
                // The label follows the signed flag, while the enabled state above follows the
                // phase, so the two can change independently.
                Text(
                    text = if (ui.data?.today?.signed == true) "已签到" else "签到",
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        // The error bar sits above the placeholder branch, so an error shows in both the loading
        // state and the loaded state.
        ErrorBar(ui.error, vm::dismissError)

        val d = ui.data
        // The placeholder text is chosen in order: the loading message first, then the error text
        // if there is one, then the no-data fallback. For example, when loading is false, data is
        // null and error is null, the screen shows "暂无数据".
        if (ui.loading || d == null) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 120.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = if (ui.loading) "系统连接中…" else (ui.error ?: "暂无数据"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(24.dp))
            // Returning from the Column lambda skips every card below, so nothing after this point
            // sees a null d. The dialogs after the column still compose, because they sit outside
            // it.
            return@Column
        }

        Spacer(Modifier.height(10.dp))

        // The card receives the current streak, the total success days and the total saved amount
        // straight from stats.
        LungPurificationCard(
            d.stats.currentStreak,
            d.stats.totalSuccessDays,
            d.stats.totalSaved,
            Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))

        // Tapping the points card calls showSprite. That sets ui.showSprite, which composes the
        // sprite dialog further down.
        StatCard(
            modifier = Modifier.fillMaxWidth(),
            title = "当前积分",
            value = formatBalance(d.stats.points),
            hint = "点击积分查看系统彩蛋",
            onClick = vm::showSprite
        )

        Spacer(Modifier.height(14.dp))

        // The phase string is turned into a TodayPhase once. That value then feeds both
        // phaseBanner and phaseButtons, so the banner and the buttons always use the same phase.
        val phase = TodayPhase.from(d.today.phase)

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "今日状态 · ${d.today.date}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    IconButton(
                        onClick = vm::openCalendar,
                        content = { Icon(Icons.Outlined.DateRange, contentDescription = "签到日历") }
                    )
                }

                Spacer(Modifier.height(8.dp))
                // The headline depends on both the phase and today's result.
                Text(text = phaseBanner(phase, d.today.result), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatusChip("签到", d.today.signed)
                    StatusChip("结算", d.today.settled)
                    // The relapse chip is on only when today's result is exactly "smoked". Unlike
                    // the other two chips, it receives an extra true argument.
                    StatusChip("破戒", d.today.result == "smoked", true)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("财富兑换所", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                // Either tier name may be null, for example before the first tier is reached or
                // past the last one, and foodHeadline builds the title from whichever names exist.
                val title = foodHeadline(d.food.current?.name, d.food.next?.name)
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                // The icon-and-name row appears only when a current tier exists.
                d.food.current?.let { cur ->
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        FoodTierIcon(cur.icon, cur.name, 40.dp, 28.sp)
                        Text("  " + cur.name, style = MaterialTheme.typography.titleMedium)
                    }
                }
                Spacer(Modifier.height(12.dp))

                // Progress is clamped to the range 0 to 1, so a value of 1.3 draws a full bar and
                // -0.2 draws an empty one. The lambda form lets the indicator read the value when
                // it draws.
                LinearProgressIndicator(
                    progress = { d.food.progress.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(8.dp)
                )
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "已攒 ${formatMoney(d.food.savedAmount)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )

                    // The let block returns Unit, which is non-null, so the elvis branch runs only
                    // when no next tier exists. In that case the top-tier message replaces the
                    // next-tier price.
                    d.food.next?.let { nx ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            FoodTierIcon(nx.icon, nx.name, 18.dp, 14.sp)
                            Spacer(Modifier.padding(start = 4.dp))
                            Text(
                                "下一档【${nx.name}】${formatMoney(nx.price)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    } ?: Text(
                        "已抵达当前配置最高档",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Both conditions must hold. The null check on current is also what allows
                // current.name to be read inside the text.
                if (d.food.equivalentCount > 0 && d.food.current != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "可兑换 ${d.food.equivalentCount} 份【${d.food.current.name}】",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // phaseButtons supplies the enabled flags, labels and hints for both the sign button and
        // the settle button from the phase and today's result.
        val buttons = phaseButtons(phase, d.today.result)
        // The sign button is also disabled while ui.busy is true, so a second sign request cannot
        // be started from here while one is still running.
        val canSign = buttons.signEnabled && !ui.busy
        Button(
            onClick = { vm.sign() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canSign,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text(buttons.signText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            buttons.signHint,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Settling continues through the ui flags further down: the self-check question sets
            // showQuestion, and the answer produces settleResult.
            OutlinedButton(
                onClick = vm::askSettle,
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = buttons.settleEnabled && !ui.busy,
                shape = RoundedCornerShape(14.dp),
                content = { Text(buttons.settleText, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            )
            // 烟瘾求助按钮放在同一行的第二列（均分）
            OutlinedButton(
                onClick = vm::openCraving,
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = d.today.signed && !d.today.settled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                border = BorderStroke(1.dp, if (d.today.signed && !d.today.settled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outlineVariant),
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        // The icon has no content description because the text beside it already
                        // labels the button.
                        Icon(Icons.Outlined.LocalFireDepartment, contentDescription = null)
                        Spacer(Modifier.padding(horizontal = 1.dp))
                        Text("但是", fontWeight = FontWeight.Bold)
                    }
                }
            )
        }

        // 两个按钮下方各自的提示文案
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both hints have weight 1f, matching the equal weights of the two buttons above, so
            // each hint sits centred under its own button.
            Text(
                buttons.settleHint,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
            // The craving button's enabled state, its red border and this hint all use the same
            // rule: signed today and not yet settled. Before signing, or after settling, the
            // button is greyed out and this hint says it needs a sign-in.
            Text(
                if (d.today.signed && !d.today.settled) "烟瘾犯了？点我帮你扛" else "签到后可用",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(4.dp))
        // The shop receives the whole current data snapshot together with the context.
        TextButton(
            onClick = { openShop(context, d) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("兑换所｜查看所有档位") }
        )

        // ★★★ 底部大图 ★★★
        val bottomImage = d.assets.hostPanelBottomImage
        // When the image address is empty, the whole section is hidden, including its top spacer.
        if (bottomImage.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                shadowElevation = 1.dp
            ) {
                // With aspectRatio 2.2, the height is the width divided by 2.2. For example, a
                // 352dp-wide image is shown 160dp tall. Crop fills that box and trims any
                // overflow.
                AsyncImage(
                    model = bottomImage,
                    contentDescription = "宿主面板底部图",
                    modifier = Modifier.fillMaxWidth().aspectRatio(2.2f),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Spacer(Modifier.height(28.dp))
    }

    // These dialogs sit outside the column, so they can appear even while the placeholder is
    // showing. Each one is shown only while its ui flag is set and is dismissed through the view
    // model.
    if (ui.showDailyPrompt) {
        // The prompt body is SystemDialogContent: the prompt text, 立即签到 (sign(true)) and 稍后再说.
        // Invoked as a Function3 rather than cast to the slot type: Kotlin's cast check takes a
        // ComposableLambda for a two-argument function.
        val prompt = rememberComposableLambda(938428121, true, SystemDialogContent(uiDelegate, vm))
        SystemDialog(onDismiss = vm::dismissDailyPrompt) { prompt(this, currentComposer, 0) }
    }
    if (ui.showCalendar) {
        SystemDialog(onDismiss = vm::dismissCalendar, title = "【签到日历】") {
            // The reference day is parsed from today's ISO date string, and the device date is
            // used only when data is missing. LocalDate.parse throws if the string is not in
            // yyyy-MM-dd form.
            val today = ui.data?.today?.date?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val ym = YearMonth.from(today)
            // associateBy keeps the last record when two records share a date.
            val recordsByDate = ui.calendarRecords.associateBy { it.date }
            // This is the date of the last list element, not the latest date in the list. Every
            // calendar day strictly before it gets true as the fourth argument of CalendarDayCell.
            val lastRecordDate = ui.calendarRecords.lastOrNull()?.date?.let { LocalDate.parse(it) }
            // 周一为每周第一天，月初之前补空格
            val leading = ym.atDay(1).dayOfWeek.value - 1
            // The header row lists the weekdays from Monday to Sunday, matching the leading-blank
            // count that treats Monday as the first column.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Blanks are placed before day 1. For a month whose first day is a Wednesday,
            // dayOfWeek.value is 3, so there are 2 blanks. A 31-day month then has 33 cells, which
            // chunked(7) splits into five rows; the last row's 5 days are followed by 2 blanks, so
            // every day stays in its weekday's column.
            val cells = (0 until leading).map { null } + (1..ym.lengthOfMonth()).map { ym.atDay(it) }
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    week.forEach { day ->
                        if (day == null) {
                            // A blank box of 38dp takes the place of a day in the leading
                            // positions.
                            Box(Modifier.size(38.dp))
                        } else {
                            CalendarDayCell(
                                day,
                                today,
                                recordsByDate[day.toString()],
                                lastRecordDate != null && day.isBefore(lastRecordDate)
                            )
                        }
                    }
                    repeat(7 - week.size) { Box(Modifier.size(38.dp)) }
                }
                Spacer(Modifier.height(3.dp))
            }
            Spacer(Modifier.height(8.dp))
            SysBody(
                "✓成功戒断  签已签到待结算  破破戒  ×N当日破戒支数  ·未来",
                textAlign = TextAlign.Start
            )
            // YearMonth.toString gives a "YYYY-MM" prefix, so startsWith selects records whose
            // "YYYY-MM-DD" date falls in the displayed month.
            val monthPrefix = ym.toString()
            // The relapse total sums per-day relapse counts over the month. The success total
            // counts only records whose status is exactly "success".
            val relapseCount = ui.calendarRecords.filter { it.date.startsWith(monthPrefix) }.sumOf { it.relapseCount }
            val successCount = ui.calendarRecords.count { it.date.startsWith(monthPrefix) && it.status == "success" }
            // The summary turns to danger styling as soon as the month has at least one relapse.
            SysBody(
                "本月成功 $successCount 天 · 破戒 $relapseCount 支",
                danger = relapseCount > 0,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.height(10.dp))
            SysSecondaryButton("关闭", vm::dismissCalendar)
        }
    }

    if (ui.showSprite) {
        // The sprite dialog closes itself through onClose, which clears the flag.
        SpriteBubbleDialog(onClose = vm::dismissSprite)
    }

    if (ui.showCraving) {
        // A missing data snapshot or an empty image address both lead to the LungCompare fallback
        // instead of the network image.
        val warning = ui.data?.assets?.breakRuleWarningImage ?: ""
        SystemDialog(onDismiss = vm::dismissCraving, showClose = true) {
            SysBody("叮~检测到宿主烟瘾波动", danger = true)
            SysBody("稳住，系统与你同在！", bold = true)
            Spacer(Modifier.height(10.dp))
            if (warning.isNotEmpty()) {
                AsyncImage(
                    model = warning,
                    contentDescription = "破戒警示图",
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                LungCompare()
            }
            Spacer(Modifier.height(10.dp))
            SysBody("「${ui.cravingText}」", danger = true)
            // The recorded-count line appears only after at least one cigarette has been logged
            // from this dialog state.
            if (ui.cravingRecorded > 0) {
                Spacer(Modifier.height(6.dp))
                SysBody("已收入破戒烟盒 ${ui.cravingRecorded} 支，记得诚实结算", danger = true)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // While ui.busy is true, only the label changes to the recording text. The tap
                // always goes to justOne.
                CravingButton(
                    text = if (ui.busy) "记录中…" else "JUST ONE",
                    modifier = Modifier.weight(1f).height(50.dp),
                    danger = true,
                    filled = true,
                    onClick = vm::justOne
                )
                // The weights are 1 and 1.7, so the hold-on button takes 1.7/2.7, about 63%, of
                // the row width left after the 10dp gap.
                CravingButton(
                    text = "我再忍忍（就 3 分钟）",
                    modifier = Modifier.weight(1.7f).height(50.dp),
                    onClick = vm::dismissCraving
                )
            }
            Spacer(Modifier.height(8.dp))
            SysSecondaryButton("关闭", vm::dismissCraving)
        }
    }

    // 系统破戒警示
    if (ui.showJustOneAlert) {
        // With no data, the streak defaults to 0, which leads to the shorter warning branch
        // instead of the streak count.
        val streak = ui.data?.stats?.currentStreak ?: 0
        SystemDialog(
            onDismiss = vm::dismissJustOneAlert,
            showClose = true,
            title = "【系统破戒警示】"
        ) {
            CigBurnLung(Modifier.fillMaxWidth().height(124.dp))
            Spacer(Modifier.height(12.dp))
            SysBody("叮~这支烟已存入破戒烟盒", danger = true)
            Spacer(Modifier.height(8.dp))
            if (streak > 0) {
                Text(
                    "你已连续自律 $streak 天",
                    color = SysDanger,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                SysBody("这一支烟，正在把它付之一炬", danger = true)
            } else {
                SysBody("别让这一支烟，撕开自律的口子", bold = true, danger = true)
            }
            Spacer(Modifier.height(8.dp))
            // The count comes from ui.relapseTodayCount, not from the loaded stats.
            SysBody("今日已入盒 ${ui.relapseTodayCount} 支 · 每一支都有案可查")
            Spacer(Modifier.height(8.dp))
            SysBody("系统警示：每一支烟都在伤害你的肺部、血管与心脏", danger = true)
            Spacer(Modifier.height(12.dp))
            SysConfirmButton("深呼吸，忍住下一支", true, vm::dismissJustOneAlert)
        }
    }

    // 结算前的自检问答
    if (ui.showQuestion) {
        SystemDialog(onDismiss = vm::dismissQuestion) {
            SysBody("叮~系统结算自检开启")
            SysBody("宿主今日是否破戒抽烟？", bold = true)
            SysBody("请诚实回答！", danger = true)
            Spacer(Modifier.height(6.dp))
            // Both answers go to settle, with true meaning the user smoked. What happens
            // next is reflected in settleResult below.
            buttonsColumn(
                { SysSecondaryButton("没有破戒") { vm.settle(false) } },
                { SysSecondaryButton("破戒了") { vm.settle(true) } }
            )
        }
    }

    // 结算结果
    ui.settleResult?.let { r ->
        val nick = ui.data?.user?.anonymousName ?: "自律宿主"
        val warn = ui.data?.assets?.breakRuleWarningImage ?: ""
        // The dialog is chosen by resultType. "success" shows the success dialog with the
        // anonymous name, falling back to "自律宿主". "smoked" shows the smoked dialog with the
        // warning image. Any other value shows the blank dialog. All three are closed through
        // dismissResult.
        when (r.resultType) {
            "success" -> SuccessDialog(r, nick, vm::dismissResult, context)
            "smoked" -> SmokedDialog(r, warn, vm::dismissResult)
            else -> BlankDialog(r, vm::dismissResult)
        }
    }
}

/*
 * Provides home-screen building blocks: a helper that lays out two caller-supplied composable
 * slots vertically, and a private clickable, bordered button coloured from the theme's danger and
 * border colours. Two flags choose between a neutral, a tinted-danger and a solid-danger look.
 */
// Stacks two buttons in a full-width column.
@Composable
internal fun buttonsColumn(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Slots render in argument order, first on top, 10 dp apart; the column sets no height, so
        // each slot sizes itself.
        first()
        second()
    }
}

// A craving button drawn in a surface with a border and a centred label.
// "filled" takes precedence over "danger" for the container and text colours.
@Composable
private fun CravingButton(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val container = if (filled) {
        SysDanger
    } else if (danger) {
        // Tinted at 16% alpha, so the backdrop shows through the fill.
        SysDanger.copy(alpha = 0.16f)
    } else {
        sysBorder.copy(alpha = 0.16f)
    }
    // Either flag turns the border to the danger colour, so with danger=false and filled=true the
    // button gets a solid danger fill, a danger border and white text.
    val stroke = BorderStroke(1.dp, if (danger || filled) SysDanger else sysBorder)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = container,
        border = stroke,
    ) {
        // The Box fills the Surface so the label stays centred at whatever size the caller's
        // modifier gives.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Labels are capped at two lines, so longer text is cut off.
            Text(
                text = text,
                color = if (filled) Color.White else if (danger) SysDanger else sysBorder,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                maxLines = 2,
            )
        }
    }
}

/*
 * Renders the two dialogs shown after a daily settlement. The success panel shows points, running
 * totals, money saved and an optional milestone bonus, and offers a share action. The relapse
 * panel shows an alert, a warning image and the current balance. Both read a SettleResp and take
 * one onDone callback that serves as both the back handler and the final button, so the caller
 * should hide the dialog when onDone runs. StatusChip is a small label pill whose colours come
 * from its active and error flags.
 */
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
private fun formatBalance(points: Int): String {
    return points.toString()
}

// ---------------- 成功后弹窗：积分/战报面板 + 分享按钮 ---------------
@Composable
private fun SuccessDialog(result: SettleResp, nickname: String,
                          onDone: () -> Unit, context: Context) {
    SystemDialog(onDismiss = onDone) {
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
        buttonsColumn(
            {
                // SharePosterButtonContent draws the poster and opens the share chooser with a
                // FileProvider uri.
                @Suppress("UNCHECKED_CAST")
                (rememberComposableLambda(1227308795, true, SharePosterButtonContent(context, nickname, result)) as @Composable () -> Unit)()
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
    SystemDialog(onDismiss = onDone, alert = true) {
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

/*
 * Draws lung illustrations on Compose canvases: a fixed side-by-side comparison and a timed
 * cigarette-burn animation. Both draw their lungs through drawLung, which fills and outlines one
 * closed curved shape inside a given box. The animation reads everything from one
 * elapsed-millisecond value. Up to 6000 ms the lung darkens, the cigarette shortens and particles
 * fly toward the lung; after that, ash falls.
 */
// 对比图：左为正常肺，右为吸烟病变肺，病变肺带深色斑点
@Composable
private fun LungCompare() {
    val norm1 = Color(0xFFF2A0A8); val norm2 = Color(0xFFD97880)
    val dis1  = Color(0xFF4A3A40); val dis2  = Color(0xFF2E2226)
    val spot = Color(0xFF171114)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
    ) {
        val w = size.width; val h = size.height

        // Each lung box is 30% of the canvas width, so the left lung spans 0.08w to 0.38w and the
        // right lung spans 0.62w to 0.92w.
        val lungW = w * 0.30f; val lungH = h * 0.78f
        val top = h * 0.05f
        // 正常肺（左）
        drawLung(Offset(w * 0.08f, top), lungW, lungH, norm1, norm2)
        // 病变肺（右）
        drawLung(Offset(w * 0.62f, top), lungW, lungH, dis1, dis2)

        // 病变肺上的深色斑点，半径随序号递增
        val spotOffsets = listOf(
            Offset(0.68f * w, 0.36f * h), Offset(0.78f * w, 0.48f * h), Offset(0.72f * w, 0.58f * h),
            Offset(0.83f * w, 0.32f * h), Offset(0.75f * w, 0.24f * h)
        )
        spotOffsets.forEachIndexed { idx, poss ->
            val sr = lungW * (0.07f + idx * 0.015f)
            drawCircle(spot, sr, Offset(poss.x, poss.y))
        }

        // 中轴分割线
        val mid = w * 0.5f
        // The divider runs only from top (0.05h) down to 0.27h.
        drawLine(norm2, Offset(mid, top), Offset(mid, top + h * 0.22f), strokeWidth = 3.dp.toPx())

        // 底部文字标签（原生 Canvas）
        val bottomY = h * 0.97f
        // The text x positions 0.23w and 0.77w are the centres of the two lung boxes (0.08 + 0.15
        // and 0.62 + 0.15), and textSize scales with lung width.
        drawContext.canvas.nativeCanvas.drawText(
            "正常肺部", w * 0.23f, bottomY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#8A5A60"); textSize = lungW * 0.22f
                textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true
            }
        )
        drawContext.canvas.nativeCanvas.drawText(
            "吸烟病变肺部", w * 0.77f, bottomY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#F87171")
                textSize = lungW * 0.22f
                textAlign = android.graphics.Paint.Align.CENTER; isAntiAlias = true
            }
        )
    }
}

// 香烟燃烧动画：烟雾粒子飞向肺部，肺随燃烧进度变黑，燃尽后烟灰掉落
@Composable
private fun CigBurnLung(modifier: Modifier = Modifier) {
    val elapsed = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The target value and the duration are both 7500 with linear easing, so elapsed.value
        // equals the milliseconds since the effect started.
        elapsed.animateTo(7500f, tween(7500, easing = LinearEasing))
    }

    Canvas(modifier = modifier) {
        val e = elapsed.value
        // Burn progress reaches 1 at 6000 ms; for example, e = 3000 gives t = 0.5, and later
        // values clamp to 1.
        val t = (e / 6000f).coerceIn(0f, 1f)
        val w = size.width
        val h = size.height

        val hl = lerp(Color(0xFFF7C8C8), Color(0xFF333333), t)
        val hs = lerp(Color(0xFFE8AAAA), Color(0xFF1A1A1A), t)
        drawLung(Offset(w*0.56f, h*0.12f), w*0.40f, h*0.74f, hl, hs)

        val cY = h*0.46f; val cH = h*0.085f; val cX = w*0.04f; val fW = w*0.10f
        drawRoundRect(Color(0xFFE6A23C), Offset(cX, cY), Size(fW, cH),
            cornerRadius = CornerRadius(cH * 0.2f))
        // The unburned paper shrinks linearly from 0.24w to 0, for example 0.12w at t = 0.5, and
        // is skipped once it is under 1 px.
        val eW = w*0.24f*(1f-t)
        if (eW > 1f) {
            drawRoundRect(Color(0xFFF8F0DC), Offset(cX+fW, cY), Size(eW, cH),
                cornerRadius = CornerRadius(1f))
        }
        // ec is the burning end, where the ember and the particle source sit.
        val ec = cX+fW+eW
        val ftW = w*0.018f
        if (t < 1f) {
            drawRoundRect(Color(0xFFDD4422), Offset(ec, cY), Size(ftW, cH),
                cornerRadius = CornerRadius(1f))
        }

        if (e < 6000f) {
            val src = Offset(ec, cY+cH/2)
            BURN_PARTICLES.forEach { p ->
                val lt = e - p.begin
                // A particle is skipped before its begin time and after its repeats are used up;
                // with dur 1000 and repeats 2, lt = 2500 gives 2 >= 2, so it is not drawn.
                if (lt < 0 || (lt/p.dur).toInt() >= p.repeats) return@forEach
                // With lt = 1500 and dur = 1000, lp = 0.5, so the particle sits halfway to its
                // target at alpha 0.45.
                val lp = (lt%p.dur)/p.dur
                val dst = Offset(p.tx*w, p.ty*h)
                drawCircle(p.color.copy(alpha = (1f-lp)*0.9f), w*p.r,
                    Offset(src.x+(dst.x-src.x)*lp, src.y+(dst.y-src.y)*lp))
            }
        }

        if (e >= 6000f) {
            // The ash rests until 6100 ms, then falls until 7400 ms; squaring ft makes it
            // accelerate, so e = 6750 gives a drop of 0.25 × 0.4h = 0.1h.
            val ft = ((e-6100f)/1300f).coerceIn(0f,1f)
            drawRoundRect(Color(0xFF3C2E22), Offset(cX+fW, cY+ft*ft*h*0.4f),
                Size(w*0.042f, cH), cornerRadius = CornerRadius(cH*0.25f))
        }
    }
}

private fun DrawScope.drawLung(o: Offset, lw: Float, lh: Float, c1: Color, c2: Color) {
    // Two cubic curves run from the top centre down the right side to a bottom point at 30% of the
    // width, then back up the left side.
    val p = Path().apply {
        moveTo(o.x+lw*0.5f, o.y)
        cubicTo(o.x+lw*1.0f, o.y+lh*0.10f, o.x+lw*0.95f, o.y+lh*0.75f, o.x+lw*0.30f, o.y+lh*0.98f)
        cubicTo(o.x-lw*0.18f, o.y+lh*0.88f, o.x+lw*0.02f, o.y+lh*0.10f, o.x+lw*0.5f, o.y)
        close()
    }
    drawPath(p, c1)
    // The stroke is drawn after the fill so the 2 dp outline stays on top.
    drawPath(p, c2, style = Stroke(2.dp.toPx()))
}

/*
 * Holds fixed content for the home screen, all private to this file and read-only: motivational
 * lines for riding out a smoking craving, a short set of dark burn particles, and general
 * encouragement lines about staying smoke-free.
 */
/**
 * Eight lines aimed at the moment of a craving, each urging the reader to wait it out or remember
 * their progress.
 */
internal val CRAVING_LINES = listOf(
    "烟瘾来袭通常只持续 3 分钟——深呼吸，喝口水，让它过去。",
    "此刻点烟，明早的你会后悔；此刻忍住，今晚的你会自豪。",
    "你已经不是烟的宿主了，把身体的主权拿回来。",
    "一支烟烧掉的不只是健康，还有今天攒下的积分。",
    "想想你答应过自己的事，一次都别失信。",
    "你的肺部正在悄悄修复，再给它一点时间。",
    "每一次拒绝烟瘾，戒断成功的天数就更长一天。",
    "烟瘾在骗你：它说就一支，其实想要的是你的全部坚持。"
)

/**
 * Four particles in near-black greys; the first value steps up by 250 per entry, from 0 to 750.
 */
private val BURN_PARTICLES: List<BurnParticle> = listOf(
    BurnParticle(0f, 1300f, 4, 0.62f, 0.34f, 0.011f, Color(0xFF222222)),
    BurnParticle(250f, 1600f, 3, 0.67f, 0.44f, 0.009f, Color(0xFF2B2B2B)),
    BurnParticle(500f, 1800f, 3, 0.58f, 0.52f, 0.008f, Color(0xFF222222)),
    BurnParticle(750f, 1400f, 4, 0.69f, 0.58f, 0.010f, Color(0xFF272727)),
)

/**
 * Twelve broader encouragements about money saved, health and self-control, kept separate from the
 * craving lines.
 */
private val ENCOURAGEMENTS = listOf(
    "今日克制，明日自由——自律的尽头是真正的轻松。",
    "每一根没点的烟，都是你给未来自己的一份礼物。",
    "钱包鼓了，肺清了，生活正在悄悄奖励坚持的你。",
    "戒掉的不只是烟，更是被欲望支配的旧自己。",
    "今天不抽，是对昨天那个抽烟自己最体面的告别。",
    "你与更好的自己之间，只差一个'忍住'。",
    "连续戒断不是奇迹，是每一次'不要'堆出来的勋章。",
    "烟瘾会褪，财富会攒，习惯会成为你的新底色。",
    "今天省下的一包烟钱，是明天某顿美食的预付款。",
    "把'我就抽一根'改写成'我就不抽'，你已经赢了。",
    "自律不是惩罚自己，是把自由从烟里夺回来。",
    "回头看，你比自己想象的更坚定。"
)

/*
 * Draws a check-in poster on the device and passes it to the system share sheet, and also shows a
 * dialog for a day counted as blank. sharePoster calls makePoster, which paints a fixed layout
 * from top to bottom on one Canvas. It uses drawWrappedText and wrapText for the encouragement
 * line and formatMoneyPlain for the saved amount. The bitmap is then saved as a PNG in the cache
 * directory and exposed through FileProvider so the chosen app can read it.
 */
/**
 * onDone is passed to SystemDialog and is also run by the confirm button, so the caller decides
 * what closing the dialog does.
 */
@Composable
private fun BlankDialog(resp: SettleResp, onDone: () -> Unit) {
    SystemDialog(onDone) {
        SysBody("叮~宿主今日未完成签到")
        SysBody("本日计为空白打卡日", true)
        SysBody("无奖励、不扣分、不计入连续天数")
        Spacer(Modifier.height(6.dp))
        SysBody("明日 7:00 后请准时签到，系统期待宿主回归！")
        Spacer(Modifier.height(6.dp))
        SysConfirmButton("知道了") { onDone() }
    }
}

// 随机返回一条鼓励语（列表为空时返回空串）
internal fun randomEncouragement(): String {
    val list = ENCOURAGEMENTS
    if (list.isEmpty()) return ""
    // The index is System.nanoTime() modulo the list size, so the choice changes between calls;
    // with 5 entries and a time ending in 13, entry 3 is chosen.
    return list[(System.nanoTime() % list.size).toInt()]
}

/** 兑换所：用系统对话框列出首页数据里的档位信息（当前档、下一档及价格、已攒金额）。 */
fun openShop(context: Context, d: HomeResp) {
    val f = d.food
    val lines = listOfNotNull(
        "已攒 ${formatMoney(f.savedAmount)}",
        f.current?.let { "当前档位：${it.icon}【${it.name}】${formatMoney(it.price)}，可兑换 ${f.equivalentCount} 份" } ?: "当前档位：尚未解锁",
        f.next?.let { "下一档位：${it.icon}【${it.name}】${formatMoney(it.price)}，进度 ${(f.progress.coerceIn(0.0, 1.0) * 100).toInt()}%" }
            ?: "已抵达当前配置最高档",
    )
    android.app.AlertDialog.Builder(context)
        .setTitle("财富兑换所")
        .setMessage(lines.joinToString("\n"))
        .setPositiveButton("知道了", null)
        .show()
}

/** Lets the poster code keep calling Color.parseColor with Compose's Color imported. */
private fun Color.Companion.parseColor(hex: String): Int = android.graphics.Color.parseColor(hex)

/** Runs composable [content] with an explicit composer: the call form of the compiled-form content classes. */
@Suppress("UNCHECKED_CAST")
internal fun Composer.call(changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(this, changed)

// 纯本地绘制海报
fun makePoster(
    nickname: String,
    days: Int,
    streak: Int,
    todayReward: Int,
    totalSaved: Double,
    totalPoints: Int,
    foodName: String?
): Bitmap {
    // Every y coordinate below is an absolute pixel offset, so changing h does not move the
    // layout.
    val w = 720
    val h = 1280

    // 用 Paint.setShader 设置渐变
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val bgPaint = Paint().apply {
        shader = android.graphics.LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            Color.parseColor("#F4F8F6"), Color.parseColor("#D7F5EA"),
            android.graphics.Shader.TileMode.CLAMP
        )
    }
    canvas.drawPaint(bgPaint)

    // Each call builds a new Paint. When center is set, text is anchored at its midpoint, which is
    // why centered lines pass cx as x.
    fun paint(color: Int, size: Float, bold: Boolean = false, center: Boolean = false): Paint {
        return Paint().apply {
            this.color = color
            textSize = size
            isAntiAlias = true
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        }
    }

    // 主题色
    val c1 = Color.parseColor("#00A97F")   // 主绿
    val c2 = Color.parseColor("#007A5C")   // 深绿/强调
    val ink = Color.parseColor("#17252A")  // 主文字
    val muted = Color.parseColor("#667882") // 次要文字
    val line = Color.parseColor("#C9E5DC")  // 分隔线

    val cx = w / 2f

    // ===== 标题区 =====
    canvas.drawText("戒个什么", cx, 110f, paint(c1, 46f, bold = true, center = true))
    canvas.drawText("· 自律戒瘾打卡 ·", cx, 158f, paint(muted, 26f, center = true))
    canvas.drawText(nickname, cx, 215f, paint(ink, 30f, bold = true, center = true))

    // ===== 核心数据区（戒断天数为绝对主角）=====
    canvas.drawText("已坚持戒断", cx, 295f, paint(muted, 34f, center = true))
    canvas.drawText("$days", cx, 455f, paint(c1, 160f, bold = true, center = true))
    canvas.drawText("天 · 连续 $streak 天", cx, 510f, paint(c2, 34f, bold = true, center = true))

    canvas.drawLine(140f, 575f, w - 140f, 575f, paint(line, 4f))

    // ===== 今日奖励 =====
    if (todayReward > 0) {
        canvas.drawText("今日奖励 +${todayReward} 积分", cx, 640f, paint(ink, 38f, bold = true, center = true))
    } else {
        canvas.drawText("自律打卡 · 持续进行中", cx, 640f, paint(ink, 34f, bold = true, center = true))
    }

    // ===== 累计数据（积分始终展示）=====
    canvas.drawText("累计节省 ${formatMoneyPlain(totalSaved)}", cx, 695f, paint(c2, 34f, bold = true, center = true))
    canvas.drawText("累计奖励积分 $totalPoints", cx, 745f, paint(muted, 28f, center = true))

    // ===== 等价收获（可选）=====
    if (foodName != null) {
        canvas.drawText("等价收获：一顿【$foodName】", cx, 805f, paint(c2, 32f, bold = true, center = true))
    }

    // ===== 鼓励语（随机一句，自动换行）=====
    drawWrappedText(canvas, randomEncouragement(), cx, 900f, w - 160f, paint(ink, 30f, center = true), 40f)

    // ===== 分隔 + Slogan =====
    canvas.drawLine(140f, 1110f, w - 140f, 1110f, paint(line, 3f))
    canvas.drawText("戒掉无用消耗，攒下真实财富", cx, 1165f, paint(c1, 32f, bold = true, center = true))
    // The date is the current date when the poster is drawn, so the same inputs give a different
    // poster on another day.
    val date = java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.CHINA).format(java.util.Date())
    canvas.drawText(date, cx, 1210f, paint(muted, 24f, center = true))

    return bmp
}

// 按宽度换行绘制多行文字，每行下移 lineGap
private fun drawWrappedText(c: Canvas, text: String, cx: Float, startY: Float, maxWidth: Float, p: Paint, lineGap: Float) {
    var y = startY
    for (line in wrapText(text, maxWidth, p)) {
        c.drawText(line, cx, y, p)
        y += lineGap
    }
}

// 将文字按像素宽度逐字自动断行
private fun wrapText(text: String, maxWidth: Float, p: Paint): List<String> {
    // Text that fits is returned as one line, so empty text gives one empty line.
    if (p.measureText(text) <= maxWidth) return listOf(text)
    val lines = mutableListOf<String>()
    val cur = StringBuilder()
    for (ch in text) {
        cur.append(ch)
        // When the new character pushes the width past maxWidth, that character is removed, the
        // line is stored, and the character starts the next line; if three characters fit per
        // line, "ABCDE" becomes "ABC" and "DE".
        if (p.measureText(cur.toString()) > maxWidth) {
            cur.deleteCharAt(cur.length - 1)
            lines.add(cur.toString())
            cur.setLength(0)
            cur.append(ch)
        }
    }
    if (cur.isNotEmpty()) lines.add(cur.toString())
    return lines
}

private fun formatMoneyPlain(v: Double): String {
    // The value is rounded to cents, and the decimals are dropped when the result is whole: 12.345
    // gives "¥12.35", 20.0 gives "¥20", and 12.5 stays "¥12.5".
    val r = (Math.round(v * 100)) / 100.0
    val iv = r.toLong()
    return if (r == iv.toDouble()) "¥$iv" else "¥$r"
}

// 生成并通过系统分享面板发送海报
fun sharePoster(
    context: Context,
    nickname: String,
    days: Int,
    streak: Int,
    todayReward: Int,
    totalSaved: Double,
    totalPoints: Int,
    foodName: String?
) {
    try {
        val bitmap = makePoster(nickname, days, streak, todayReward, totalSaved, totalPoints, foodName)
        // 保存到缓存目录，再通过 FileProvider 授权给分享目标读取
        val shareDir = java.io.File(context.cacheDir, "share").apply { mkdirs() }
        val shareFile = java.io.File(shareDir, "zalvano_poster_${System.currentTimeMillis()}.png")
        java.io.FileOutputStream(shareFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }
        // The authority must match a FileProvider declared for this package that exposes this
        // path; otherwise the call throws and the catch shows a toast.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            shareFile
        )
        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // This lets the receiving app read the content URI without any storage permission.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(android.content.Intent.createChooser(shareIntent, "分享自律海报"))
    } catch (e: Exception) {
        Toast.makeText(context, "海报生成失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

// 燃烧动画中单个粒子的参数：起始时间、时长、重复次数、位移、半径与颜色
private data class BurnParticle(
    val begin: Float, val dur: Float, val repeats: Int,
    val tx: Float, val ty: Float, val r: Float, val color: Color,
)

/** 日历中的单日格子：日期、状态标记与破戒次数。 */
@Composable
private fun CalendarDayCell(date: LocalDate, today: LocalDate, record: DailyRecordDto?, inactive: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Anything after today counts as future, and that test wins over every record-based mark
    // below.
    val future = date.isAfter(today)
    val dayColor = when {
        date == today -> primary
        future -> primary.copy(alpha = 0.9f)
        else -> muted
    }
    // Conditions are checked in order. A settled day shows success or smoked, an unsettled but
    // signed day shows the signed mark, and a settled day with any other status also falls to the
    // signed test.
    val (mark, markColor) = when {
        future -> "·" to primary.copy(alpha = 0.6f)
        inactive -> "·" to muted.copy(alpha = 0.45f)
        record == null -> "—" to muted.copy(alpha = 0.5f)
        // Both the settled flag and the exact status string must match; an unsettled success
        // record is not marked as success.
        record.settled && record.status == "success" -> "✓" to primary.copy(alpha = 0.55f)
        record.settled && record.status == "smoked" -> "破" to MaterialTheme.colorScheme.error.copy(alpha = 0.8f)
        record.signed -> "签" to MaterialTheme.colorScheme.secondary.copy(alpha = 0.65f)
        else -> "—" to muted.copy(alpha = 0.5f)
    }
    Surface(
        shape = RoundedCornerShape(9.dp),
        color = Color.Transparent,
        border = if (date == today) BorderStroke(1.2.dp, primary) else null,
    ) {
        // Fixed 38×46 dp, so cells line up in the grid whatever their text.
        Column(
            modifier = Modifier.size(38.dp, 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(3.dp))
            Text(
                date.dayOfMonth.toString(),
                color = dayColor,
                fontSize = 11.sp,
                fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal,
            )
            Text(mark, color = markColor, fontSize = 9.sp)
            // Shown only for past or current days whose record has relapseCount above 0, for
            // example "×2". Otherwise the text is empty, so every cell keeps the same three rows.
            Text(
                if (!future && record != null && record.relapseCount > 0) "×${record.relapseCount}" else "",
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.75f),
                fontSize = 7.sp,
            )
        }
    }
}

/** 食物等级图标：http(s) 地址按图片加载，其余非空内容按文字（如 emoji）显示。 */
@Composable
private fun FoodTierIcon(icon: String, contentDescription: String?, size: Dp, fontSize: TextUnit) {
    if (icon.startsWith("http://") || icon.startsWith("https://")) {
        AsyncImage(
            model = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Crop,
        )
    } else if (icon.isNotEmpty()) {
        // An empty icon string draws nothing and takes no space, and contentDescription is used
        // only for the image branch.
        Text(icon, fontSize = fontSize)
    }
}
