package com.zalvano.app.ui.home

import androidx.compose.ui.graphics.Color

// 燃烧动画中单个粒子的参数：起始时间、时长、重复次数、位移、半径与颜色
private data class BurnParticle(
    val begin: Float, val dur: Float, val repeats: Int,
    val tx: Float, val ty: Float, val r: Float, val color: Color,
)
