package com.zalvano.app.data.model

// Smoking frequency choices: stored key to display label.
val SMOKE_FREQUENCY_OPTIONS = listOf(
    "lt_half" to "＜半包/天",
    "half" to "≈半包/天",
    "one" to "≈1包/天",
    "two" to "≈2包/天",
    "gt_two" to "＞2包/天",
)
