/*
 * Builds the home screen. It switches between a home tab, a calendar tab and home sub-views, with
 * a bottom bar to move between them and an overlaid market sheet. HomeScreen collects
 * HomeViewModel's UI state, refreshes on entry and on every resume, and keeps tab, sub-view and
 * sheet visibility in local remembered state. HomeTab places HomeMain and the sub-screens in one
 * Box, and the state of `sub` fades one set in and the other out. The private card and cell
 * composables below read fields of HomeResp or DailyRecordDto and take no state of their own,
 * apart from the progress bar's animation.
 */
package com.zalvano.app.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.zalvano.app.data.model.DailyRecordDto
import com.zalvano.app.data.model.HomeResp
import java.time.LocalDate

@Composable
fun HomeScreen(
    vm: HomeViewModel = hiltViewModel(),
    onCurrency: () -> Unit = {},
    onConvert: () -> Unit = {},
    onMCenter: () -> Unit = {},
) {
    // Every new value the ViewModel emits recomposes the whole screen, so loading, error and data
    // changes all flow through this one state.
    val state by vm.ui.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Navigation state is local and remembered, so it survives recomposition but not leaving the
    // composition; the ViewModel never sees which tab or sub-view is showing.
    var tab by remember { mutableIntStateOf(0) }       // 0 首页 1 日历
    // The market sheet is an overlay flag independent of tab and sub, so it can stay open while
    // either tab is showing.
    var showMarket by remember { mutableStateOf(false) }
    // None means the home feed itself; any other value hides the feed and shows that sub-view in
    // its place.
    var sub by remember { mutableStateOf<SubView>(SubView.None) }

    // 进入时刷新
    LaunchedEffect(Unit) { vm.refresh() }
    // 每次恢复到前台（ON_RESUME）时刷新
    DisposableEffect(lifecycleOwner) {
        // addObserver delivers catch-up events up to the current lifecycle state, so ON_RESUME
        // also arrives right after registration when the screen is already resumed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.refresh()
            }
        }
        // Keyed on lifecycleOwner, so a new owner disposes the old registration and registers a
        // fresh observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops refresh calls after the screen leaves the
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The bottom bar's effect keyed on sub forces tab back to 0 whenever sub becomes None,
    // including when a sub-screen calls onBack while the calendar tab was set.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            // 回到首页时复位标签
            LaunchedEffect(sub) { if (sub == SubView.None) tab = 0 }
            JieBottomBar(active = tab, onNavigate = { to ->
                when (to) {
                    // Every destination clears sub, so a tapped bar item never leaves a sub-view
                    // stacked over the tab it opens.
                    0 -> { tab = 0; sub = SubView.None }
                    1 -> { tab = 1; sub = SubView.None }
                    // Index 2 behaves exactly like index 0 and lands on the home tab.
                    2 -> { tab = 0; sub = SubView.None }    // 牛市榜：暂停外置
                    // Index 3 also resets to home before handing off to the caller's navigation,
                    // so returning shows the home feed.
                    3 -> { tab = 0; sub = SubView.None; onMCenter() }
                }
            })
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The spinner is shown only for the first load; a refresh while data already exists
            // keeps the current content on screen.
            if (state.loading && state.data == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // Returning from the Scaffold content lambda skips everything after it, including
                // the market sheet, until data arrives.
                return@Scaffold
            }
            val data = state.data
            if (data == null) {
                // Reached when loading has finished with no data; a null error message falls back
                // to a fixed text, and retry runs the same refresh as entry.
                ErrorState(state.error ?: "加载失败", onRetry = { vm.refresh() })
                return@Scaffold
            }

            when (tab) {
                // Checking in refreshes with showLoading = false, so the loaded data stays visible
                // while it reloads. Share reads the name, stats and current food from this same
                // response.
                0 -> HomeTab(
                    resp = data,
                    sub = sub,
                    onGoTrack = { sub = SubView.Track },
                    onGoMarket = { showMarket = true },
                    onGoSignLog = { sub = SubView.SignLog },
                    onGoSmokeLog = { sub = SubView.SmokeLog },
                    onGoTier = { sub = SubView.Tier },
                    onGoFreqselect = { sub = SubView.FreqSelect },
                    onGoInviteCards = { sub = SubView.InviteCards },
                    onCurrency = onCurrency,
                    onBack = { sub = SubView.None },
                    onChecked = { vm.refresh(showLoading = false) },
                    onShare = { sharePoster(context, data.user.anonymousName, data.stats.totalSuccessDays, data.stats.currentStreak, 0, data.stats.totalSaved, data.stats.points, data.food.current?.name) },
                )
                1 -> {
                    // 有当天记录且未关闭时打开当天的过程页
                    val today = data.todayRecord
                    // The process sheet replaces the calendar only while a today record exists and
                    // the ViewModel has not marked it dismissed; cancelling sets that flag, and
                    // the calendar then shows.
                    if (today != null && !state.procSheetDismissed) {
                        ProcessSheet(
                            today = today,
                            tip = data.tip.text,
                            loading = state.smokeSubmitting,
                            onConfirmSmoke = { vm.smoke(moodAfter = null, note = null) },
                            onCancel = { vm.dismissProcessSheet() },
                        )
                    } else {
                        // Closing only resets tab, leaving sub unchanged; month paging, re-sign
                        // and retry all go through the ViewModel, which fills allDays and its
                        // loading and error fields.
                        CalendarScreen(
                            days = state.allDays,
                            loading = state.loadingAllDays,
                            error = state.allDaysError,
                            cooling = state.cooling,
                            onClose = { tab = 0 },
                            onPrevMonth = { vm.prevMonth() },
                            onNextMonth = { vm.nextMonth() },
                            onResign = { vm.resignDate(it) },
                            onRetry = { vm.loadAllDays() },
                        )
                    }
                }
            }

            // 牛市道具商城（半屏 sheet）
            if (showMarket) {
                // Drawn after the tab content inside the same Box, so it sits on top of either
                // tab. A missing balance shows as 0.0.
                BullMarketSheet(
                    items = state.marketItems,
                    loading = state.marketLoading,
                    activeProps = state.activeProps,
                    bullPower = state.bullPower,
                    balance = state.data?.user?.balance ?: 0.0,
                    onClose = { showMarket = false },
                    onPurchase = { id -> vm.purchaseItem(id) },
                )
            }
        }
    }
}

/** 首页子页路由。 */
private enum class SubView { None, SignLog, SmokeLog, Tier, Track, FreqSelect, InviteCards }

// ──────────────────────────────────────────────────────────────────────
//  首页 Tab
// ──────────────────────────────────────────────────────────────────────

@Composable
private fun HomeTab(
    resp: HomeResp,
    sub: SubView,
    onGoTrack: () -> Unit,
    onGoMarket: () -> Unit,
    onGoSignLog: () -> Unit,
    onGoSmokeLog: () -> Unit,
    onGoTier: () -> Unit,
    onGoFreqselect: () -> Unit,
    onGoInviteCards: () -> Unit,
    onCurrency: () -> Unit,
    onBack: () -> Unit,
    onChecked: () -> Unit,
    onShare: () -> Unit,
) {
    // 子页常驻，按标签 AnimatedVisibility 显隐（淡入淡出）
    Box(Modifier.fillMaxSize()) {
        // The feed is visible only when sub is None; entering takes 220 ms and leaving 160 ms, so
        // during a switch the two animations briefly overlap.
        AnimatedVisibility(
            visible = sub == SubView.None,
            enter = fadeIn(tween(220)),
            exit = fadeOut(tween(160)),
        ) {
            // Arguments are positional and every callback has the same type, so reordering
            // HomeMain's parameters would silently swap actions.
            HomeMain(resp, onGoTrack, onGoMarket, onGoFreqselect, onGoInviteCards, onCurrency, onChecked, onShare)
        }
        // The sub-screens stack in a Column under the header row; each takes weight(1f), so the
        // one that is visible fills the height left below the header.
        androidx.compose.foundation.layout.Column {
            SubHeaderRow(sub, onBack = onBack)
            AnimatedVisibility(
                visible = sub == SubView.SignLog,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(160)),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                SignLogScreen(onBack = onBack)
            }
            AnimatedVisibility(
                visible = sub == SubView.SmokeLog,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(160)),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                SmokeLogScreen(onBack = onBack)
            }
            // 方案偏好选择
            AnimatedVisibility(
                visible = sub == SubView.FreqSelect,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(160)),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The preference screen can open the invite cards sub-view directly, moving sub
                // from FreqSelect to InviteCards without passing through None.
                FreqSelectScreen(
                    onBack = onBack,
                    onOpenInviteCards = onGoInviteCards,
                )
            }
            AnimatedVisibility(
                visible = sub == SubView.InviteCards,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(160)),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Receives user, stats and invite config from the same HomeResp as the feed, so it
                // shows the values of the last refresh.
                com.zalvano.app.ui.invite.InviteCardsSheet(
                    user = resp.user,
                    stats = resp.stats,
                    inviteCfg = resp.inviteConfig,
                    onClose = onBack,
                    onOpenCurrency = onCurrency,
                    showAsLogin = true,
                )
            }
        }
    }
}

@Composable
private fun HomeMain(
    resp: HomeResp,
    onGoTrack: () -> Unit,
    onGoMarket: () -> Unit,
    onGoFreqselect: () -> Unit,
    onGoInviteCards: () -> Unit,
    onCurrency: () -> Unit,
    onChecked: () -> Unit,
    onShare: () -> Unit,
) {
    // Each card is its own lazy item, with bottom padding so the last card is not flush against
    // the bottom bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // 头部问候
        item {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 22.dp, end = 22.dp, top = 18.dp, bottom = 12.dp),
            ) {
                // The day count shown is stats.totalSuccessDays, appended to whatever greetTag
                // returns.
                Text(
                    text = greetTag() + " · 第 ${resp.stats.totalSuccessDays} 天",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no current food the headline falls back to fixed text; otherwise the food's
                // name is placed into the second line.
                Text(
                    text = resp.food.current?.let { "今天\n吃${it.name}。" } ?: "今天\n戒个烟。",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }

        // 戒断倒计时 + 升级进度
        item {
            // The countdown card's tap callback opens the Track sub-view, the same target as the
            // coupon card.
            HomeCountdownCard(resp, onGoTrack)
        }

        // 商城入口
        item {
            // The card receives fixed arguments here, so its only live input is the tap, which
            // opens the market sheet.
            FreezeCard(
                activeHours = 0,
                unlocked = true,
                preview = null,
                onTap = onGoMarket,
            )
            // Exactly one of the relapse or clean card follows the market card in the same lazy
            // item, chosen by post.hasRelapse.
            if (resp.post.hasRelapse) {
                RelapseCard(resp.user.bonusCooldownHours, resp.post.activeTrial)
            } else {
                CleanCard(loginDays = resp.stats.totalSuccessDays)
            }
        }

        // 道具商城（含免疫卡）
        item {
            // Also opens the market sheet; the expiry, active and error arguments are fixed
            // values.
            ImmunityCard(
                expiresAt = 0L,
                unlocked = true,
                active = false,
                error = null,
                onTap = onGoMarket,
            )
        }

        // 跟踪群发券
        item {
            // Taps switch to the Track sub-view; the count and flags passed in are fixed values.
            TrackCouponCard(
                freeLeft = 0,
                hasSent = true,
                submitting = false,
                onTap = onGoTrack,
            )
        }

        // 签到
        item {
            CheckinCard(resp)
        }

        // 货币兑换
        item {
            // Shows the user's balance and hands the tap to the screen-level currency callback.
            CurrencyEntryCard(balance = resp.user.balance, onTap = onCurrency)
        }
    }
}

@Composable
private fun HomeCountdownCard(resp: HomeResp, onGoTrack: () -> Unit) {
    val cd = resp.cooldown
    // Seconds from quitAt to now, or 0 with no quit time. It is computed only when this card
    // recomposes, and nothing here refreshes it on a timer. For example, quitAt 90 minutes ago
    // gives 5400.
    val totalSec = resp.user.quitAt?.let { quit ->
        java.time.Duration.between(quit, java.time.Instant.now()).seconds
    } ?: 0L
    val tier = resp.food.tier
    // Looks up the name of the entry whose tier equals food.tier, with a fixed default name when
    // none matches.
    val tierName = resp.food.all.firstOrNull { it.tier == tier }?.name ?: "瓜子"

    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.primary)
            .padding(20.dp),
    ) {
        Text("距下一等级", fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f), letterSpacing = 1.sp)
        Row(modifier = Modifier.padding(vertical = 6.dp)) {
            Text("倒计时 ", fontSize = 18.sp, color = Color.White)
            Text(formatCompactDurationSeconds(totalSec), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        // cd.progress is treated as a percentage; ProgressBar clamps and scales it.
        ProgressBar(progress = cd.progress)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(tierName, fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f), modifier = Modifier.weight(1f))
            // The next tier is current tier + 1, or tier 1 when there is no current food. For
            // example, current tier 3 looks up tier 4, and a missing entry falls back to fixed
            // text. The remaining time comes from cooldown.remainingMs.
            Text("${resp.food.all.firstOrNull { it.tier == (resp.food.current?.tier ?: 0) + 1 }?.name ?: "无极烟"} · 剩${formatCompactDuration(cd.remainingMs)}", fontSize = 11.sp, color = Color.White.copy(alpha = 0.7f))
        }
    }
}

@Composable
private fun ProgressBar(progress: Double) {
    // Clamps to 0..100 and converts to a fraction: 42.5 becomes 0.425, and 135 becomes 1.0, a full
    // bar.
    val p = progress.coerceIn(0.0, 100.0).toFloat() / 100f
    // Animates from the previous fraction to the new one whenever p changes, instead of jumping.
    val anim by animateFloatAsState(p, label = "progress")
    androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.2f)),
        ) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxWidth(anim).height(5.dp).clip(RoundedCornerShape(3.dp)).background(Color.White),
            )
        }
    }
}

/** 签到卡 */
@Composable
private fun CheckinCard(resp: HomeResp) {
    val checkin = resp.checkin
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            // The headline text depends only on checkin.todaySigned; the streak line below always
            // shows signStreak.
            Text(if (checkin.todaySigned) "已签到，不要和昨天一样" else "今天的签到", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("连续 ${checkin.signStreak} 天 · +0.1 元，给 INTJ 加个鸡腿", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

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
