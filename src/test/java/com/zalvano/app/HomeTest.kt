package com.zalvano.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.zalvano.app.ui.home.CRAVING_LINES
import com.zalvano.app.widget.QuitWidgetProvider
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

private typealias Scenario = ActivityScenario<MainActivity>

/** The home panel, its phase-driven buttons and its dialogs, against the stub. */
class HomeTest : AppTest() {
    private val repo get() = app.repository

    /** A user whose daily cost (30) reaches the 牛肉面 tier (20) after one success day. */
    @Before
    fun user() { loggedIn(dailyCost = 30.0) }

    /** Sets the stub's clock to [day] days after 2024-05-01, at [hour]:[min]. */
    private fun at(day: Int, hour: Int, min: Int = 0) { now = LocalDateTime.of(2024, 5, 1, hour, min).plusDays(day.toLong()) }

    /** A signed and settled success on 2024-04-30 (points 10, streak 1, saved ¥30); back to 05-01 10:00. */
    private fun successYesterday() = runBlocking {
        at(-1, 10); repo.sign(); at(-1, 21, 30); repo.settle(false); at(0, 10)
    }

    /** Skips the splash and the floating sprite, marks today's prompt as shown unless [prompt], opens home. */
    private fun openHome(prompt: Boolean = false): Scenario {
        pastSplash(prompt)
        return launch().also { waitText("当前积分"); quiet() }
    }

    /** Lets the second first load (construction, then ON_RESUME) land before a test changes the stub. */
    private fun quiet() = repeat(8) {
        rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50)
    }

    /** Background and back: the screen reloads on ON_RESUME. */
    private fun resume(s: Scenario) { s.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED) }
    private fun activity(s: Scenario): MainActivity { lateinit var a: MainActivity; s.onActivity { a = it }; return a }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(vararg texts: String) = texts.forEach {
        assertTrue("missing \"$it\"", rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty())
    }
    private fun close(button: String, gone: String) { press(button); waitGone(gone) }
    /** 当日结算 -> the self-check question -> [answer]. */
    private fun selfCheck(answer: String) { tap("当日结算"); waitText("宿主今日是否破戒抽烟？"); press(answer) }
    private fun enabled(text: String, on: Boolean) =
        rule.onNodeWithText(text).performScrollTo().run { if (on) assertIsEnabled() else assertIsNotEnabled() }

    @Test
    fun panelShowsCardsReloadsOnResumeAndFeedsWidget() {
        successYesterday()
        val s = openHome()
        shown("宿主面板", "肺部净化", "累计节省金额", "¥30", "点击积分查看系统彩蛋", "今日状态 · 2024-05-01",
            "宿主今日尚未签到，请于 21:00 前完成", "签到 ·", "结算 ·", "破戒 ·", "等价收获：一顿【牛肉面】",
            "已攒 ¥30", "下一档【炸鸡全家桶】¥60", "可兑换 1 份【牛肉面】", "签到时段 7:00 - 21:00", "签到后可用")
        rule.onNodeWithText("10").assertExists() // points
        val prefs = app.getSharedPreferences("quit_widget", 0)
        waitFor("widget push") { prefs.getInt("points", -1) == 10 }
        assertEquals(1 to false, prefs.getInt("streak", -1) to prefs.getBoolean("signed", true))
        val widgets = shadowOf(AppWidgetManager.getInstance(activity(s))) // a widget on the launcher
        val widget = widgets.createWidget(QuitWidgetProvider::class.java, R.layout.widget_host)
        fun widgetText(id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id)!!.text.toString()
        assertEquals("今日未签到", widgetText(R.id.widget_sign))
        runBlocking { repo.sign() }; resume(s) // behind the app's back: seen only after a reload
        waitText("宿主今日已签到，21:00 后进行当日结算")
        shown("签到 ✓", "已签到")
        waitFor("widget update") { widgetText(R.id.widget_sign) == "今日已签到" }
        assertEquals("连续戒断 1 天", widgetText(R.id.widget_streak))
        assertEquals("积分 10", widgetText(R.id.widget_points))
    }

    /** The lung art sits on the ring's centre: both lobes are drawn at equal distances either side of it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lungIsDrawnOnTheRingCentre() {
        val s = openHome()
        fun bounds(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInWindow
        val dp = rule.onNodeWithText("0%").fetchSemanticsNode().layoutInfo.density.density
        // The 196 dp canvas spans the card's inner width, from the title to the status pill's 10 dp padding.
        val left = bounds("肺部净化").left; val w = bounds("等待净化").right + 10 * dp - left
        val top = bounds("0%").top - 10 * dp; val h = 196 * dp
        val f = kotlin.math.min(w, h) * 0.62f / 420f
        val cx = left + w * 0.44f; val cy = top + h * 0.52f
        val bitmap = draw(s)
        // Design points (115, 265) and (305, 265) lie inside the two lobes, 95 units either side of the centre line.
        for (x in listOf(cx - 95 * f, cx + 95 * f)) {
            val c = bitmap.getPixel(x.toInt(), (cy + 3 * f).toInt())
            assertTrue("lobe pixel ${Integer.toHexString(c)} at x $x", Color.green(c) > Color.red(c) + 48 && Color.blue(c) > 64)
        }
    }

    @Test
    fun headerButtonSigns() {
        openHome()
        tap("签到")
        waitText("宿主今日已签到")
        enabled("已签到", false); enabled("今日已签到", false)
        shown("签到 ✓", "烟瘾犯了？点我帮你扛")
    }

    @Test
    fun signRefusedByStubShowsItsMessageInErrorBar() {
        at(0, 20, 59)
        openHome(prompt = true)
        waitText("叮~宿主今日签到尚未完成")
        at(0, 21) // the open prompt still offers sign-in; the stub has closed it
        press("立即签到")
        waitText("不在签到时段（每日 7:00-21:00）")
        shown("宿主今日尚未签到") // the screen keeps its last data
        tap("知道了")
        waitGone("不在签到时段")
    }

    @Test
    fun dailyPromptShowsOncePerDayAndSignsFromPrompt() {
        val s = openHome(prompt = true)
        waitText("叮~宿主今日签到尚未完成")
        shown("「", "完成签到后，今晚结算可领戒断奖励")
        close("稍后再说", "叮~宿主今日签到尚未完成")
        successYesterday() // a visible change (points 10) that keeps today open and unsigned
        resume(s)
        waitFor("reload") { rule.onAllNodesWithText("10").fetchSemanticsNodes().isNotEmpty() }
        shown("宿主今日尚未签到")
        waitGone("叮~宿主今日签到尚未完成")
        at(1, 10)
        resume(s)
        waitText("叮~宿主今日签到尚未完成")
        press("立即签到")
        waitText("宿主今日已签到")
        waitGone("叮~宿主今日签到尚未完成")
    }

    @Test
    fun settleWithoutSmokingShowsSuccessAndSharesPoster() {
        runBlocking { repo.sign() }
        at(0, 21, 30)
        val s = openHome()
        waitText("签到完成，请宿主进行当日结算自检")
        selfCheck("没有破戒")
        waitText("叮~恭喜宿主圆满完成今日戒瘾任务！")
        shown("奖励10积分已自动存入宿主账户余额！", "宿主累计完成【1】日戒瘾任务", "累计节省【¥30】！", "等价收获：一顿【牛肉面】")
        press("保存图片分享")
        rule.waitForIdle()
        activity(s).let {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("image/png", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertTrue(uri.toString(), uri.toString().startsWith("content://com.zalvano.app.fileprovider/share/"))
            assertTrue(java.io.File(it.cacheDir, "share/" + uri.lastPathSegment).length() > 0) // the poster PNG
        }
        close("收下", "叮~恭喜宿主圆满完成今日戒瘾任务！")
        waitText("今日任务圆满完成，奖励已入账")
        enabled("已结算 · 成功戒断", false)
    }

    @Test
    fun settleSmokedThenUnsignedDayIsBlank() {
        runBlocking { repo.sign() }
        at(0, 21, 30)
        val s = openHome()
        selfCheck("破戒了")
        waitText("叮~鉴于宿主今日破戒之举")
        shown("当前余额 0 分")
        close("已知晓，明日再战", "叮~鉴于宿主今日破戒之举")
        waitText("今日破戒已记录，明日请严格自律")
        shown("破戒 ✓", "已结算 · 今日破戒")
        at(1, 21, 30)
        resume(s)
        waitText("今日未完成签到，21:00 后仍需诚实结算")
        shown("今日签到时段已结束", "未签到不影响诚实自检")
        selfCheck("没有破戒")
        waitText("本日计为空白打卡日")
        close("知道了", "本日计为空白打卡日")
        shown("已结算 · 空白", "今日未完成签到，本日不计入连续戒断")
    }

    @Test
    fun cravingRecordsJustOneAndShowsTodaysCount() {
        runBlocking { repo.sign() }
        openHome()
        tap("但是")
        waitText("叮~检测到宿主烟瘾波动")
        assertTrue(CRAVING_LINES.any { rule.onAllNodesWithText("「$it」").fetchSemanticsNodes().isNotEmpty() })
        press("JUST ONE")
        waitText("今日已入盒 1 支")
        shown("叮~这支烟已存入破戒烟盒")
        close("深呼吸，忍住下一支", "今日已入盒")
        shown("已收入破戒烟盒 1 支，记得诚实结算")
        close("我再忍忍（就 3 分钟）", "叮~检测到宿主烟瘾波动")
    }

    @Test
    fun calendarMarksDaysAndSumsTheMonth() {
        runBlocking { // 05-01 success, 05-02 two cigarettes then smoked, 05-03 (today) signed
            at(0, 10); repo.sign(); at(0, 21, 30); repo.settle(false)
            at(1, 10); repo.sign(); repo.recordCigarette(); repo.recordCigarette(); at(1, 21, 30); repo.settle(true)
            at(2, 10); repo.sign()
        }
        openHome()
        rule.onNodeWithContentDescription("签到日历").performScrollTo().performClick()
        waitText("【签到日历】")
        listOf("✓", "破", "签", "×2").forEach { rule.onNodeWithText(it).assertExists() }
        shown("本月成功 1 天 · 破戒 2 支")
        // May 2024's short last week: the 31st (a Friday) stands in the column of the 24th
        fun x(day: String) = rule.onNodeWithText(day).fetchSemanticsNode().boundsInRoot.center.x
        assertEquals(x("24"), x("31"), 1f)
        // The dialog is taller than Robolectric's 470 px screen, so 关闭 is laid out with no height
        rule.onNodeWithText("关闭").performSemanticsAction(SemanticsActions.OnClick)
        waitGone("【签到日历】")
    }

    @Test
    fun pointsCardOpensSpriteDialog() {
        openHome()
        tap("当前积分")
        waitText("本系统送的，留着吧~将来自有妙用")
        close("收下了", "本系统送的")
    }

    @Test
    fun shopListsSavedAmountAndTiers() {
        successYesterday()
        openHome()
        tap("兑换所｜查看所有档位")
        rule.waitForIdle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("财富兑换所", shadowOf(dialog).title)
        assertEquals("已攒 ¥30\n当前档位：🍜【牛肉面】¥20，可兑换 1 份\n下一档位：🍗【炸鸡全家桶】¥60，进度 25%",
            shadowOf(dialog).message)
    }

    /** The stub's phases in one day: the banner, both buttons, their hints and the craving button. */
    @Test
    fun phasesDriveButtonsAndHintsThroughTheDay() {
        fun expect(banner: String, sign: String, signOn: Boolean, signHint: String, settle: String, settleOn: Boolean,
                   settleHint: String, craving: Boolean) {
            waitText(banner)
            enabled(sign, signOn); enabled(settle, settleOn)
            enabled("但是", craving)
            shown(signHint, settleHint, if (craving) "烟瘾犯了？点我帮你扛" else "签到后可用")
        }
        at(0, 6)
        val s = openHome()
        expect("系统待机中：每日 7:00 后可开启签到", "今日签到", false, "每日7:00后可开启签到", "当日结算", false, "21:00后可进行当日结算", false)
        enabled("签到", false)
        at(0, 10); resume(s)
        expect("宿主今日尚未签到，请于 21:00 前完成", "今日签到", true, "签到时段 7:00 - 21:00", "当日结算", false, "21:00后可进行当日结算", false)
        enabled("签到", true)
        tap("今日签到") // the big button
        expect("宿主今日已签到，21:00 后进行当日结算", "今日已签到", false, "等待 21:00 开启结算", "当日结算", false, "21:00后可进行当日结算", true)
        at(0, 21, 30); resume(s)
        expect("签到完成，请宿主进行当日结算自检", "今日已签到", false, "签到已完成", "当日结算", true, "请诚实完成今日自检", true)
        runBlocking { repo.settle(false) }; resume(s)
        expect("今日任务圆满完成，奖励已入账", "今日已签到", false, "", "已结算 · 成功戒断", false, "今日已定格，明日再战", false)
    }
}
