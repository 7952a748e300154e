/*
 * Renders a leaderboard screen. A composable gets a view model built from the application's
 * repository and collects its UI state with lifecycle awareness. It then draws a header, an error
 * bar, a pinned summary card and a pull-to-refresh list of ranking rows. While the state is
 * loading or has no data, only a placeholder appears below the header. When data arrives, a
 * one-time effect scrolls the list near the current user's row and calls markLocated so the scroll
 * does not repeat. A private helper draws each row, giving medals to ranks one to three and
 * highlighting the user's own entry.
 */
package com.zalvano.app.ui.leaderboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.LeaderboardItem
import com.zalvano.app.logic.leaderboardTopText
import com.zalvano.app.ui.components.ErrorBar
import com.zalvano.app.ui.theme.bronze
import com.zalvano.app.ui.theme.gold
import com.zalvano.app.ui.theme.silver

/**
 * 排行榜 —— 匿名 + 置顶标题 + Material3 卡片排名行 + 下拉刷新，默认滚到我的位置。
 */
@Composable
fun LeaderboardScreen() {
    // The cast requires the application class to be ZalvanoApplication; any other application
    // class throws ClassCastException here.
    val app = LocalContext.current.applicationContext as ZalvanoApplication
    // viewModel returns the instance already scoped to the current owner, so the factory only runs
    // when none exists yet.
    val vm: LeaderboardViewModel = viewModel(factory = LeaderboardFactory(app.repository))
    val state by vm.ui.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        Spacer(Modifier.height(12.dp))
        Text(
            "全网自律排行榜",
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            "总积分降序 · 实时刷新 · 无隐藏用户",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(4.dp))
        // The error bar sits above the loading check, so errors stay visible while the placeholder
        // is shown.
        ErrorBar(state.error) { vm.dismissError() }

        val data = state.data
        // return@Column leaves only the Column lambda, so the headers stay and the summary card
        // and list are skipped until data is non-null and loading is false.
        if (state.loading || data == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("榜单同步中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }

        // 置顶我的名次卡片
        Surface(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Text(
                text = leaderboardTopText(data.myRank, data.totalUsers, data.surpassedCount),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }

        // This is remembered after the early return, so the scroll position is forgotten whenever
        // the screen falls back to the placeholder and starts fresh afterwards.
        val listState = rememberLazyListState()
        // indexOfFirst gives -1 when no item is marked isSelf, which turns the auto-scroll off.
        val selfIndex = data.items.indexOfFirst { it.isSelf }
        // 打开页自动滚到我身边（只在 data 更新时触发一次）
        LaunchedEffect(data) {
            // The effect restarts on every new data value, and the locatedOnce flag stops further
            // scrolls once markLocated has been called.
            if (!state.locatedOnce && selfIndex >= 0) {
                // The scroll target leaves up to three rows above the user. For example, index 10
                // scrolls to 7, and index 1 becomes -2, which is clamped to 0.
                listState.animateScrollToItem((selfIndex - 3).coerceAtLeast(0))
                vm.markLocated()
            }
        }

        // The refreshing flag drives the pull indicator separately from loading, so the list stays
        // on screen during a refresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize()
        ) {
            // An empty list is still inside PullToRefreshBox, so the user can pull to reload it.
            if (data.items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无用户上榜", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Ranks are used as item keys, so each rank may appear only once in items,
                    // because LazyColumn rejects duplicate keys.
                    itemsIndexed(data.items, key = { _, it -> it.rank }) { _, item ->
                        LeaderRow(item)
                    }
                }
            }
        }
    }
}

@Composable
private fun LeaderRow(item: LeaderboardItem) {
    // Any rank other than 1, 2 or 3, including zero or negative ranks, gets no medal and falls
    // back to the numeric label.
    val medal: Color? = when (item.rank) {
        1 -> gold; 2 -> silver; 3 -> bronze; else -> null
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (item.isSelf) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = if (item.isSelf) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
                 else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (medal != null) {
                // The badge is the medal colour at 16% opacity behind an icon tinted with the full
                // colour.
                Surface(
                    shape = CircleShape,
                    color = medal.copy(alpha = 0.16f)
                ) {
                    Icon(
                        Icons.Filled.EmojiEvents,
                        contentDescription = "第${item.rank}名",
                        tint = medal,
                        modifier = Modifier
                            .padding(6.dp)
                            .size(20.dp)
                    )
                }
            } else {
                // The 32dp width matches the medal badge (20dp icon plus 6dp padding on each
                // side), so names line up in every row.
                Text(
                    item.rank.toString(),
                    modifier = Modifier.width(32.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all leftover width, which pushes the points to the row's
            // end.
            Text(
                text = if (item.isSelf) "${item.anonymousName}（我）" else item.anonymousName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (item.isSelf) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "${item.points} 分",
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
                fontWeight = if (item.isSelf) FontWeight.Bold else FontWeight.SemiBold,
                color = when {
                    // A negative score takes the error colour even on the user's own row, because
                    // this branch is checked first.
                    item.points < 0 -> MaterialTheme.colorScheme.error
                    item.isSelf -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurface
                }
            )
        }
    }
}
