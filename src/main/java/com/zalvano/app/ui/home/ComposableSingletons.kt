package com.zalvano.app.ui.home

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmokingRooms
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is stored once in this object, so every caller gets the same instance instead of a
 * new one per recomposition. The two button contents take a RowScope receiver, so they only fit
 * Row-based slots such as button content; their icons pass null descriptions because the adjacent
 * text already labels the button.
 */
object ComposableSingletons {

    /** 查看本月打卡日历的图标 */
    internal val calendarIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CalendarMonth, contentDescription = "查看本月打卡日历")
    }

    /** 「我想抽烟」按钮内容（RowScope） */
    internal val cravingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.SmokingRooms, null,
            modifier = Modifier
                .padding(end = 6.dp)
                .height(18.dp),
        )
        Text("我想抽烟", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    /** 「分享我的戒断战绩」按钮内容（RowScope） */
    internal val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Share, null,
            modifier = Modifier
                .padding(end = 6.dp)
                .height(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            "分享我的戒断战绩",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
