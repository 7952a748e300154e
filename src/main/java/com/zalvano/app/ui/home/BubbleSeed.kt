package com.zalvano.app.ui.home

// 单个漂浮气泡的参数：起始位置、大小、水平漂浮幅度与周期
private data class BubbleSeed(
    val left: Float,
    val bottom: Float,
    val size: Float,
    val drift: Float,
    val duration: Float,
)
