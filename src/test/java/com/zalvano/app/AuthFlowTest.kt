/*
 * Drives the sign-in flow end to end through Compose UI tests, checking both the screen the app
 * reaches and what ends up in the stored settings. openLogin brings up the login screen, and
 * sendCode reads the development code from the screen so a test can type it back. Tests that start
 * logged in pick the first screen through the saved splash version and token. Stored values are
 * read with runBlocking only after the UI has shown the expected text.
 */
package com.zalvano.app

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Splash, server panel, send code, login, register, expired session. */
class AuthFlowTest : AppTest() {
    /**
     * A getter, so each use reads the current app's repository instead of one captured when the
     * test object was built.
     */
    private val settings get() = app.repository.settings

    /**
     * Callers have no usable token at this point, so the splash offers 进入 rather than moving on by
     * itself.
     */
    private fun openLogin() {
        launch()
        waitText("进入")
        rule.onNodeWithText("进入").performClick()
        waitText("戒个什么系统")
    }

    private fun sendCode(email: String): String {
        rule.onNodeWithText("邮箱").performTextInput(email)
        rule.onNodeWithText("发送验证码").performClick()
        waitText("开发验证码：")
        // The code is whatever follows the full-width colon in the first text of the notice node,
        // so "开发验证码：123456" yields "123456"; substring matching is needed because the node text
        // also carries the code.
        return rule.onNodeWithText("开发验证码：", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.substringAfter("：")
    }

    @Test
    fun splashLoggedInSameVersionGoesHomeAlone() {
        loggedIn()
        // Saving version 1 marks the splash as already seen, so after the loading text the app
        // reaches 宿主面板 with no tap.
        runBlocking { settings.saveSplashVersion(1) }
        launch()
        waitText("正在加载…")
        waitText("宿主面板")
    }

    @Test
    fun splashAfterVersionChangeAsksForTapAndSavesVersion() {
        loggedIn()
        launch()
        waitText("立即体验")
        rule.onNodeWithText("立即体验").performClick()
        waitText("宿主面板")
        // The tap stores splash version 1, the same value the previous test seeds by hand.
        assertEquals(1, runBlocking { settings.splashLastVersion() })
    }

    @Test
    fun serverPanelSavesBlankAsFallbackAndCancelKeeps() {
        openLogin()
        rule.onNodeWithText("服务器设置").performScrollTo().performClick()
        waitText(server.url)
        rule.onNodeWithText("URL").performTextClearance()
        rule.onNodeWithText("保存").performClick()
        // A cleared field is stored as the fallback address, not kept blank; waitFor polls because
        // the write completes after the click returns.
        waitFor("fallback address") { runBlocking { settings.serverUrl() } == "https://server.example/" }
        rule.onNodeWithText("服务器设置").performScrollTo().performClick()
        rule.onNodeWithText("URL").performTextInput("x")
        rule.onNodeWithText("取消").performClick()
        // Lets any pending save finish, so the next assert proves that cancel stored nothing.
        rule.waitForIdle()
        assertEquals("https://server.example/", runBlocking { settings.serverUrl() })
    }

    @Test
    fun sendCodeNeedsEmailThenCountsDown() {
        openLogin()
        // With the email field still empty, the tap shows a prompt and requests no code.
        rule.onNodeWithText("发送验证码").performClick()
        waitText("请先输入邮箱")
        assertEquals(6, sendCode("a@example.com").length)
        rule.onNodeWithText("60s").assertExists()
    }

    @Test
    fun loginWithCodeSavesTokenAndGoesHome() {
        loggedIn("b@example.com")
        runBlocking { app.repository.clearToken() }
        openLogin()
        val code = sendCode("b@example.com")
        // Picks a code that is certainly wrong: "000000", or "111111" if the real code happens to
        // be "000000". This guarantees the first submit fails.
        rule.onNodeWithText("验证码").performTextInput("000000".takeIf { it != code } ?: "111111")
        rule.onNodeWithTag("submit").performScrollTo().performClick()
        waitText("验证码错误")
        // Clearing is required because performTextInput appends to existing text.
        rule.onNodeWithText("验证码").performTextClearance()
        rule.onNodeWithText("验证码").performTextInput(code)
        rule.onNodeWithTag("submit").performScrollTo().performClick()
        waitText("宿主面板")
        assertNotNull(runBlocking { settings.token() })
    }

    @Test
    fun registerChecksAgeThenActivates() {
        openLogin()
        rule.onNodeWithTag("mode_register").performClick()
        val code = sendCode("c@example.com")
        rule.onNodeWithText("验证码").performTextInput(code)
        // An age of 9 is below the 10-100 range, so the first submit is rejected.
        rule.onNodeWithText("年龄").performTextInput("9")
        rule.onNodeWithText("烟龄(年)").performTextInput("5")
        rule.onNodeWithText("单日抽烟成本(元)").performTextInput("20")
        rule.onNodeWithTag("submit").performScrollTo().performClick()
        waitText("请输入 10-100 的年龄")
        // This appends to the existing "9", turning the field into "90", which is within range.
        rule.onNodeWithText("年龄").performTextInput("0")
        rule.onNodeWithTag("submit").performScrollTo().performClick()
        waitText("【¥600】")
        // Registration is not finished until 确认开启系统 is tapped, so no token is stored yet.
        assertNull(runBlocking { settings.token() })
        rule.onNodeWithText("确认开启系统").performClick()
        waitText("宿主面板")
        assertNotNull(runBlocking { settings.token() })
    }

    @Test
    fun expiredSessionClearsTokenAndShowsLogin() {
        // The splash version is saved so the splash does not wait for a tap. Launch must then end
        // on the login screen with the stored token cleared, and the wait allows 10_000 instead of
        // the default.
        runBlocking { settings.saveToken("expired"); settings.saveSplashVersion(1) }
        launch()
        waitText("戒个什么系统", 10_000)
        assertNull(runBlocking { settings.token() })
    }
}
