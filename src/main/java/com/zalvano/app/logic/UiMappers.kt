package com.zalvano.app.logic

/**
 * Map the daily phase to the two action buttons on the check-in hero.
 * [result] is the user's settlement result and drives the settled label
 * ("成功戒断" / "今日破戒" / "空白").
 */
fun phaseButtons(phase: TodayPhase, result: String?): CheckinButtons = when (phase) {
    TodayPhase.BEFORE_SIGNIN -> CheckinButtons(
        signEnabled = false,
        signText = "今日签到",
        signHint = "每日7:00后可开启签到",
        settleEnabled = false,
        settleText = "当日结算",
        settleHint = "21:00后可进行当日结算",
    )
    TodayPhase.SIGNIN_OPEN -> CheckinButtons(
        signEnabled = true,
        signText = "今日签到",
        signHint = "签到时段 7:00 - 21:00",
        settleEnabled = false,
        settleText = "当日结算",
        settleHint = "21:00后可进行当日结算",
    )
    TodayPhase.SIGNED_WAITING -> CheckinButtons(
        signEnabled = false,
        signText = "今日已签到",
        signHint = "等待 21:00 开启结算",
        settleEnabled = false,
        settleText = "当日结算",
        settleHint = "21:00后可进行当日结算",
    )
    TodayPhase.SETTLE_OPEN -> CheckinButtons(
        signEnabled = false,
        signText = "今日已签到",
        signHint = "签到已完成",
        settleEnabled = true,
        settleText = "当日结算",
        settleHint = "请诚实完成今日自检",
    )
    // User didn't sign in today — sign-in is gone for them, settle is still open.
    TodayPhase.SETTLE_OPEN_UNSIGNED -> CheckinButtons(
        signEnabled = false,
        signText = "今日签到",
        signHint = "今日签到时段已结束",
        settleEnabled = true,
        settleText = "当日结算",
        settleHint = "未签到不影响诚实自检",
    )
    TodayPhase.SETTLED -> CheckinButtons(
        signEnabled = false,
        signText = "今日已签到",
        signHint = "",
        settleEnabled = false,
        settleText = when (result) {
            "success" -> "已结算 · 成功戒断"
            "smoked" -> "已结算 · 今日破戒"
            else -> "已结算 · 空白"
        },
        settleHint = "今日已定格，明日再战",
    )
    // Both buttons stay disabled until a recognised phase arrives.
    TodayPhase.UNKNOWN -> CheckinButtons(
        signEnabled = false,
        signText = "今日签到",
        signHint = "加载中…",
        settleEnabled = false,
        settleText = "当日结算",
        settleHint = "",
    )
}

/**
 * The single status banner above the buttons. Adapts to the phase and, once
 * settled, to the user's [result].
 */
fun phaseBanner(phase: TodayPhase, result: String?): String = when (phase) {
    TodayPhase.BEFORE_SIGNIN -> "系统待机中：每日 7:00 后可开启签到"
    TodayPhase.SIGNIN_OPEN -> "宿主今日尚未签到，请于 21:00 前完成"
    TodayPhase.SIGNED_WAITING -> "宿主今日已签到，21:00 后进行当日结算"
    TodayPhase.SETTLE_OPEN -> "签到完成，请宿主进行当日结算自检"
    TodayPhase.SETTLE_OPEN_UNSIGNED -> "今日未完成签到，21:00 后仍需诚实结算"
    // A null or unrecognised result takes the unsigned wording, matching the "空白" label on the
    // settle button.
    TodayPhase.SETTLED -> when (result) {
        "success" -> "今日任务圆满完成，奖励已入账"
        "smoked" -> "今日破戒已记录，明日请严格自律"
        else -> "今日未完成签到，本日不计入连续戒断"
    }
    TodayPhase.UNKNOWN -> "正在连接系统…"
}

/**
 * 排名通报 headline.
 *  - rank is null              → loading
 *  - users <= 0                → empty
 *  - rank == 1 and users > 1   → champion + "全员榜样"
 *  - otherwise                 → spotlight rank + surpassed count
 */
fun leaderboardTopText(myRank: Int?, totalUsers: Int, surpassedCount: Int): String = when {
    myRank == null -> "系统正在同步宿主排名…"
    // Checked before the champion case, so a non-null rank with no users still shows the empty
    // text.
    totalUsers <= 0 -> "暂无排名数据"
    // A sole user ranked 1 is not crowned. They fall through to the rank/surpassed text, e.g.
    // 第【1】名 … 【0】/【1】.
    myRank == 1 && totalUsers > 1 -> "恭喜宿主登顶全网第一！全员榜样！"
    else -> "叮！宿主当前排名第【$myRank】名，已成功超越【$surpassedCount】/【$totalUsers】位自律用户！"
}

/** Map a grouping status to a user-facing record label. Unknown → 未打卡. */
fun recordLabel(status: String): RecordLabel = when (status) {
    "success" -> RecordLabel("成功戒断", "good")
    "signed" -> RecordLabel("已签到·待结算", "pending")
    "smoked" -> RecordLabel("破戒", "bad")
    else -> RecordLabel("未打卡", "neutral")
}

/** Format a signed Int with a leading + on positives; 0 stays plain. */
fun formatSigned(n: Int): String = when {
    n > 0 -> "+$n"
    n < 0 -> "$n"
    else -> "0"
}

/** Rounds to two decimals; whole numbers drop the fraction. */
fun formatMoney(v: Double): String {
    // Math.round rounds half up, then divides back to two decimals. For example, 3.456 becomes
    // 345.6, then 346, then 3.46.
    val rounded = Math.round(v * 100) / 100.0
    // Whole amounts print without a fraction: 5.0 shows as "¥5". Otherwise the Double prints as
    // is, so 3.5 shows as "¥3.5", not "¥3.50".
    return if (rounded == rounded.toLong().toDouble()) "¥${rounded.toLong()}"
    else "¥$rounded"
}

/** Food headline based on which food is currently unlocked and which is next. */
fun foodHeadline(currentName: String?, nextName: String?): String = when {
    // The current food wins over the next one whenever both are present.
    currentName != null -> "等价收获：一顿【$currentName】"
    nextName != null -> "再接再厉，即将解锁【$nextName】"
    else -> "开始戒断，攒下第一笔财富"
}
