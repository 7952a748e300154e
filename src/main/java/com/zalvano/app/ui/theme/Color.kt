/*
 * Holds the shared colour constants. Common.kt imports gold as Gold so it does not clash with
 * SysBody's gold parameter.
 */
package com.zalvano.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 系统面板配色：深色底、亮色字、危险红与边框绿。 */
val SysBg = Color(0xFF0A1411)
val SysText = Color(0xFFE8FFF4)
val SysTextDim = Color(0xFF9DB8AE)
val SysDanger = Color(0xFFF87171)
val sysBorder = Color(0xFF26D6A3)

/** 积分增减 */
val Good = Color(0xFF34D399)
val Bad = Color(0xFFF87171)

/** 排行榜前三名 */
val gold = Color(0xFFFFC53D)
val silver = Color(0xFFC0C7CF)
val bronze = Color(0xFFCD8A52)
