/*
 * Covers the settings screen, the floating sprite, the sprite's chat overlay and the home-screen
 * widget. The helpers build on each other: home launches a logged-in session, openSettings and
 * homeWithSprite start from it, and openChat waits for the sprite to settle before double-tapping
 * it. SpriteState is a process-wide object, so home resets it and waits for the stored switch to
 * be loaded back in before any test changes it. Widgets are placed and read through Robolectric's
 * AppWidgetManager shadow. QuitWidgetProvider.push stores its values in the "quit_widget"
 * preferences, and the widget views are read back as text.
 */
package com.zalvano.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.zalvano.app.ui.components.SpriteState
import com.zalvano.app.widget.QuitWidgetProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Settings, the floating sprite, the chat overlay and the home-screen widget. */
class SettingsChatTest : AppTest() {
    private val repo get() = app.repository
    private val settings get() = repo.settings
    /**
     * The lines the sprite's bubble may show; bubbleShown checks whether any of them is on screen.
     */
    private val spriteLines = listOf("我在看着你哦~", "今天也要忍住呀！", "戒断第 N 天，加油！", "宿主，别点烟！",
        "积分攒起来换火锅~", "喝水喝水，深呼吸~", "你的肺在感谢你！", "坚持就是胜利！")
    private val sprite get() = rule.onNodeWithContentDescription("系统小精灵")
    /**
     * The Robolectric shadow that lets tests place widgets and read their views.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /** Logged-in user past the splash and today's prompt; MainActivity launched and home shown. */
    private fun home() = run {
        pastSplash(sprite = true)
        // SpriteState outlives the test; AppRoot loads the stored switch (on) into it once, and
        // that load must land before the test flips the switch.
        SpriteState.update(false)
        // The update(false) above makes this wait meaningful: the flag only turns true once the
        // stored switch has been loaded into SpriteState.
        launch().also { waitText("宿主面板"); waitFor("stored sprite switch loaded") { SpriteState.enabled.value } }
    }

    /**
     * Settings are reached from the profile tab, whose top 返回 button opens them.
     */
    private fun openSettings() = home().also {
        rule.onNodeWithText("我的").performClick()
        waitText("个人中心")
        rule.onNodeWithText("返回").performClick()
        waitText("检查更新")
    }

    private fun bubbleShown() = spriteLines.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls until the node count reaches 0.
     */
    private fun gone(what: String, nodes: () -> Int) = waitFor("$what gone") { nodes() == 0 }

    /** Right edge of the sprite's image when it rests at the right edge (4 px margin, 4 dp inset). */
    private fun restingRight(): Float {
        val node = sprite.fetchSemanticsNode()
        // Root width minus the 4 px margin and the 4 dp inset converted to pixels. For example, a
        // 480 px root at density 2 gives 480 - 4 - 8 = 468.
        return rule.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().size.width - 4 - 4 * node.layoutInfo.density.density
    }

    /** Home with the sprite's intro (enlarged in the centre with a line, then the right edge) over. */
    private fun homeWithSprite(): SemanticsNodeInteraction {
        home()
        // Allows 10_000 for the intro. The sprite counts as at rest once its node exists, its
        // right edge is within 1 px of restingRight, and no bubble line is showing.
        waitFor("sprite at rest", 10_000) {
            rule.onAllNodesWithContentDescription("系统小精灵").fetchSemanticsNodes().isNotEmpty() &&
                kotlin.math.abs(sprite.fetchSemanticsNode().boundsInRoot.right - restingRight()) < 1f && !bubbleShown()
        }
        return sprite
    }

    private fun openChat() {
        homeWithSprite().performTouchInput { doubleClick() }
        waitText("宿主你好，有什么想和系统聊的？")
    }

    private fun send(text: String) {
        rule.onNodeWithText("和系统聊聊…").performTextInput(text)
        rule.onNodeWithText("发送").performClick()
    }

    /**
     * Always reads streak, points and sign status in that order, matching the lists the asserts
     * expect.
     */
    private fun widgetTexts(id: Int) = listOf(R.id.widget_streak, R.id.widget_points, R.id.widget_sign)
        .map { widgets.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }

    @Test
    fun settingsSwitchesAreStoredAndBackReturnsToProfile() {
        loggedIn()
        openSettings()
        sprite.assertExists()
        // The switch starts on. Turning it off must store false, clear SpriteState and remove the
        // sprite from the screen.
        rule.onNodeWithTag("sprite_switch").assertIsOn().performClick()
        waitFor("sprite setting stored") { runBlocking { !settings.spriteFloatingEnabled() } }
        assertFalse(SpriteState.enabled.value)
        gone("sprite") { rule.onAllNodesWithContentDescription("系统小精灵").fetchSemanticsNodes().size }
        rule.onNodeWithTag("tts_switch").assertIsOn().performClick()
        waitFor("voice setting stored") { runBlocking { !settings.chatTtsEnabled() } }
        // Leaving settings returns to the profile screen, checked by 检查更新 disappearing and 个人中心
        // showing.
        rule.onNodeWithContentDescription("返回").performClick()
        gone("settings") { rule.onAllNodesWithText("检查更新").fetchSemanticsNodes().size }
        waitText("个人中心")
        // Entering again reads both stored switches.
        rule.onNodeWithText("返回").performClick()
        waitText("检查更新")
        // Both switches show off, matching what was stored.
        rule.onNodeWithTag("sprite_switch").assertIsOff()
        rule.onNodeWithTag("tts_switch").assertIsOff()
    }

    @Test
    fun versionCheckShowsStubVersionOpensDownloadAndReportsFailure() {
        loggedIn()
        val scenario = openSettings()
        rule.onNodeWithText("当前版本 1.0").assertExists()
        rule.onNodeWithTag("check_update").performClick()
        // The latest version and its notes come from the stub server.
        waitText("最新版本 ${server.appVersion}")
        rule.onNodeWithText("本地替身服务器：无更新内容").assertExists()
        // 下载 starts an ACTION_VIEW intent for the APK under the server URL.
        rule.onNodeWithText("下载").performScrollTo().performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("${server.url}download/app.apk", started.dataString)
        }
        // With the server stopped, the same check ends in the network error text.
        server.stop()
        rule.onNodeWithTag("check_update").performScrollTo().performClick()
        waitText("网络连接失败，请检查网络或服务器地址")
    }

    @Test
    fun spriteTapShowsLineAndDoubleTapOpensChat() {
        loggedIn()
        homeWithSprite().performClick()
        waitFor("a sprite line") { bubbleShown() }
        // The sprite rests at the right edge; its 150 dp bubble still ends inside the screen.
        val bubble = rule.onNodeWithText(spriteLines.first { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
            .fetchSemanticsNode()
        val width = rule.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().size.width
        assertTrue("bubble ends at ${bubble.positionInRoot.x + bubble.size.width} of $width",
            bubble.positionInRoot.x + bubble.size.width <= width)
        sprite.performTouchInput { doubleClick() }
        waitText("宿主你好，有什么想和系统聊的？")
        // The chat overlay is titled with the sprite's name.
        rule.onNodeWithText("系统小精灵").assertExists()
    }

    @Test
    fun spriteDragSnapsToNearerEdge() {
        loggedIn()
        homeWithSprite()
        val width = rule.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().size.width
        val right = restingRight()
        // The distance from the right edge to the resting image, which is expected to be the same
        // on the left edge.
        val inset = width - right // the same margin and inset on the left edge
        fun bounds() = sprite.fetchSemanticsNode().boundsInRoot
        val top = bounds().top
        // Let go left of the middle, away from the edge: it snaps to the left edge.
        sprite.performTouchInput { swipeLeft(centerX, centerX - width * 0.6f) }
        // Left edge within 1 px of the same inset.
        waitFor("left edge") { kotlin.math.abs(bounds().left - inset) < 1f }
        // Let go right of the middle: back to the right edge; the height is kept throughout.
        sprite.performTouchInput { swipeRight(centerX, centerX + width * 0.6f) }
        waitFor("right edge") { kotlin.math.abs(bounds().right - right) < 1f }
        // The snapping moves the sprite only sideways; its top stays within 1 px of where it
        // started.
        assertEquals(top, bounds().top, 1f)
    }

    @Test
    fun chatShowsReplyAndSignActionSpeaksReplyAndCloses() {
        loggedIn()
        openChat()
        send("帮我签到")
        val reply = "已为宿主完成今日签到，21:00 后记得结算。"
        waitText(reply)
        // The action log line carries the stub clock's time along with the result of the sign
        // action.
        waitText("【sign】成功：签到成功（2024-05-01 10:00:00）")
        // The sign-in reached the stub, not just the chat transcript.
        assertTrue(runBlocking { repo.home().today.signed })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // With voice on by default, the reply itself is spoken.
        assertEquals(reply, tts.lastSpokenText)
        rule.onNodeWithContentDescription("关闭").performClick()
        gone("chat") { rule.onAllNodesWithText("帮我签到").fetchSemanticsNodes().size }
        // Closing the chat shuts the speech engine down.
        assertTrue(tts.isShutdown)
    }

    @Test
    fun chatStaysSilentWithVoiceOffAndShowsFailedActionAndNetworkError() {
        // Hour 6 is before the 7:00 sign-in window, so the stub refuses the sign action. The
        // refusal then appears both in the reply and in the action log.
        now = now.withHour(6)
        loggedIn()
        runBlocking { settings.saveChatTtsEnabled(false) }
        openChat()
        send("签到")
        waitText("签到没有成功：不在签到时段（每日 7:00-21:00）")
        waitText("【sign】失败：不在签到时段（每日 7:00-21:00）")
        // With voice switched off beforehand, no TextToSpeech instance is ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        server.stop()
        send("在吗")
        waitText("网络连接失败，请检查网络或服务器地址")
    }

    @Test
    fun widgetShowsTheHomeSnapshot() {
        val id = widgets.createWidget(QuitWidgetProvider::class.java, R.layout.widget_host)
        // A widget placed before any login shows zero streak, zero points and unsigned.
        assertEquals(listOf("连续戒断 0 天", "积分 0", "今日未签到"), widgetTexts(id))
        loggedIn()
        runBlocking { repo.sign() }
        home()
        // Loading home pushes the signed state to the widget, so the sign text changes.
        waitFor("widget update") { widgetTexts(id).last() == "今日已签到" }
    }

    @Test
    fun pushStoresValuesOnUpdateDrawsThemAndPushUpdatesEveryWidget() {
        // With no widget placed, push only stores the values. Creating a widget then runs
        // onUpdate, which draws those stored values.
        QuitWidgetProvider.push(app, 5, 120, signed = true, settled = false) // nothing placed: stored only
        val first = widgets.createWidget(QuitWidgetProvider::class.java, R.layout.widget_host) // runs onUpdate
        assertEquals(listOf("连续戒断 5 天", "积分 120", "今日已签到"), widgetTexts(first))
        val second = widgets.createWidget(QuitWidgetProvider::class.java, R.layout.widget_host)
        QuitWidgetProvider.push(app, 6, 130, signed = true, settled = true)
        // A later push redraws every placed widget, not just the newest.
        for (id in listOf(first, second)) assertEquals(listOf("连续戒断 6 天", "积分 130", "今日已结算"), widgetTexts(id))
        assertEquals(130, app.getSharedPreferences("quit_widget", 0).getInt("points", -1))
    }

    @Test
    fun tappingTheWidgetOpensMainActivity() {
        val id = widgets.createWidget(QuitWidgetProvider::class.java, R.layout.widget_host)
        // Clicking the widget's root view must start MainActivity.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity?.component)
    }
}
