package com.zalvano.app.logic

/**
 * Today's daily-loop phase.
 *
 * 7:00      → sign-in opens
 * 21:00     → sign-in closes; settle window opens (daily settlement)
 */
enum class TodayPhase {
    /** Not yet 7:00 — users cannot sign. */
    BEFORE_SIGNIN,

    /** 7:00–21:00 — 签到 open. */
    SIGNIN_OPEN,

    /** Signed today; waiting for 21:00 to settle. */
    SIGNED_WAITING,

    /** Signed today and 当日结算 is open. */
    SETTLE_OPEN,

    /** Not signed today; sign-in is over but 当日结算 is open. */
    SETTLE_OPEN_UNSIGNED,

    /** Today is settled. */
    SETTLED,

    /** Unrecognised phase — keeps the UI in a neutral loading state. */
    UNKNOWN,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive against the enum names. Null or any unmatched
         * string maps to UNKNOWN rather than throwing.
         */
        fun from(raw: String?): TodayPhase =
            entries.firstOrNull { it.name == raw } ?: UNKNOWN
    }
}
