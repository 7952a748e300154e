package com.zalvano.app.logic

/**
 * The two action buttons on the check-in hero.
 *
 * 签到 is open only during the 7:00–21:00 window of today; 当日结算 unlocks
 * at 21:00.
 */
data class CheckinButtons(
    val signEnabled: Boolean,
    val signText: String,
    val signHint: String,
    val settleEnabled: Boolean,
    val settleText: String,
    /** Hint shown under the settle button. */
    val settleHint: String,
)
