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

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalvano.app.ZalvanoApplication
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
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // ★★★ 回到前台时重新加载首页数据 ★★★
    DisposableEffect(lifecycleOwner) {
        // addObserver brings a new observer up to the owner's current state. If the screen is
        // already resumed, ON_RESUME is delivered immediately, so load() runs on first composition
        // as well as on every return to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.load()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a new owner disposes the old observer before a
        // new one is registered. Without this removal the observer would outlive the composition
        // and keep calling load().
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
            value = formatSignedBalance(d.stats.points),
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
                        onClick = vm::showCalendar,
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
        SystemDialog(onDismiss = vm::dismissDailyPrompt) {
            Column {
                Text("【系统初次心跳提醒】", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text("叮~警告！戒烟日记生物联动终端上线！请于今日 6:00-22:00 完成对接，开启财富兑换通道！")
                Spacer(Modifier.height(10.dp))
                // The confirm button and an outside dismiss both call the same dismissDailyPrompt.
                Button(onClick = vm::dismissDailyPrompt) { Text("收到") }
            }
        }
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
            // chunked(7) splits into five rows, the last holding 5 cells.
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
        // The sprite dialog closes itself through onDone, which clears the flag.
        SpriteBubbleDialog(onDone = vm::dismissSprite)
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
                // always goes to overrideSmoke.
                CravingButton(
                    text = if (ui.busy) "记录中…" else "JUST ONE",
                    modifier = Modifier.weight(1f).height(50.dp),
                    enabled = true,
                    highlighted = true,
                    onClick = vm::overrideSmoke
                )
                // The weights are 1 and 1.7, so the hold-on button takes 1.7/2.7, about 63%, of
                // the row width left after the 10dp gap.
                CravingButton(
                    text = "我再忍忍（就 3 分钟）",
                    modifier = Modifier.weight(1.7f).height(50.dp),
                    onClick = vm::closeCraving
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
            // Both answers go to answerQuestion, with true meaning the user smoked. What happens
            // next is reflected in settleResult below.
            buttonsRow(
                { SysSecondaryButton("没有破戒") { vm.answerQuestion(false) } },
                { SysSecondaryButton("破戒了") { vm.answerQuestion(true) } }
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
