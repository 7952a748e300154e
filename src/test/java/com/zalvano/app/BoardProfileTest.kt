/*
 * Exercises the leaderboard and profile tabs. Each test seeds the stub through the repository,
 * using extra users and sign, cigarette and settle calls, and moves the shared clock `now` between
 * days and hours to do so. It then opens a tab and checks the rendered text. other adds rival
 * users without touching the stored login, open lands on a tab, and card matches a stat value by
 * its sibling title. Some tests stop the server partway through to check that failures leave the
 * shown data in place and raise the error bar.
 */
package com.zalvano.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.zalvano.app.data.model.RegisterReq
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The leaderboard and profile tabs against the stub. */
class BoardProfileTest : AppTest() {
    /**
     * A getter, so it always reads the repository of the current test's app.
     */
    private val repo get() = app.repository

    /** Registers another user on the stub without logging in as them. */
    private fun other(email: String) = runBlocking {
        // The code comes from the devCode in the sendCode reply, so no UI is involved. The `!!`
        // fails the test if the stub returns no code.
        repo.register(RegisterReq(email, repo.sendCode(email).devCode!!, "female", 25, 3, "one", 15.0))
    }

    /** Skips the splash tap and today's prompt, hides the sprite, goes home and opens [tab]. */
    private fun open(tab: String) {
        pastSplash()
        launch()
        waitText("宿主面板")
        rule.onNodeWithText(tab).performClick()
    }

    /** A stat card titled [title] showing [value]. */
    private fun card(title: String, value: String) =
        rule.onNode(hasText(value) and hasParent(hasAnyChild(hasText(title))), useUnmergedTree = true)
            .assertExists()

    @Test
    fun leaderboardShowsHeadlineMedalsAndScrollsToOwnRow() {
        // Twelve rivals plus the logged-in user make 13 users. With no points the user ranks 13th
        // and beats 0 of 13.
        repeat(12) { other("u$it@example.com") }
        loggedIn()
        open("排行榜")
        waitText("叮！宿主当前排名第【13】名，已成功超越【0】/【13】位自律用户！")
        // 13 rows do not fit: the own row is only composed once the list has scrolled to it.
        waitText("（我）")
        rule.onNodeWithText("（我）", substring = true).assertIsDisplayed()
        // Scrolls back to the top so the first rows are composed again.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Ranks 1 to 3 are drawn as images described as 第N名, while rank 4 shows only the plain
        // number "4".
        for (rank in 1..3) rule.onNodeWithContentDescription("第${rank}名").assertIsDisplayed()
        rule.onNodeWithContentDescription("第4名").assertDoesNotExist()
        rule.onNodeWithText("4").assertIsDisplayed()
    }

    @Test
    fun pullToRefreshShowsNewStandingAndFailureKeepsListWithErrorBar() {
        other("a@example.com")
        other("b@example.com")
        loggedIn()
        open("排行榜")
        // Two rivals plus the user make three, and the user ranks 3rd.
        waitText("第【3】名，已成功超越【0】/【3】")
        runBlocking { repo.sign() }
        now = now.withHour(21)
        // A success settled at 21:00 gives the user points that no rival has, so the next refresh
        // shows the user on top with 10 分.
        runBlocking { repo.settle(false) }
        val list = rule.onNode(hasScrollToIndexAction())
        // Swiping down on the list is the pull-to-refresh gesture that reloads the board.
        list.performTouchInput { swipeDown() }
        waitText("恭喜宿主登顶全网第一！全员榜样！")
        rule.onNodeWithText("10 分").assertExists()
        // With the server stopped, the next refresh fails. The old headline must stay while the
        // error bar appears, and 知道了 dismisses the bar.
        server.stop()
        list.performTouchInput { swipeDown() }
        waitText("网络连接失败，请检查网络或服务器地址")
        rule.onNodeWithText("恭喜宿主登顶全网第一！全员榜样！").assertExists()
        rule.onNodeWithText("知道了").performClick()
        waitGone("网络连接失败")
    }

    @Test
    fun profileShowsStatCardsEmptyBoxAndEmptyRecordTabs() {
        loggedIn()
        open("我的")
        waitText("盒子空空如也，宿主保持得很好！")
        // A fresh user has no balance, nothing saved and ranks 1st of 1, which the card renders as
        // two separate texts.
        card("积分余额", "0")
        card("累计节省", "¥0")
        card("全网排名", "第1名")
        card("全网排名", " 共 1 人")
        // performScrollTo fails if the empty points-history message is absent.
        rule.onNodeWithText("暂无积分明细").performScrollTo()
        rule.onNodeWithText("打卡记录").performScrollTo().performClick()
        waitText("暂无打卡记录")
    }

    @Test
    fun profileShowsSettledDayRecordsAndRelapseBoxOverThreshold() {
        loggedIn()
        // One cigarette is recorded on the previous day. The clock then returns to today for a
        // sign-in, 19 more cigarettes and a settle at 21:00, which makes 19 today and 20 in total.
        now = now.minusDays(1)
        runBlocking { repo.recordCigarette() }
        now = now.plusDays(1)
        runBlocking { repo.sign(); repeat(19) { repo.recordCigarette() } }
        now = now.withHour(21)
        // settle(false) reports no relapse, so the day counts as a success even though cigarettes
        // were recorded.
        runBlocking { repo.settle(false) }
        open("我的")
        waitText("宿主今日已记录 19 支，累计 20 支。已超过警戒线 20 支，请立即停止！")
        card("积分余额", "10")
        card("累计成功天数", "1")
        card("累计节省", "¥20")
        card("当前连续自律", "1")
        card("今日破戒（支）", "19")
        card("累计入盒（支）", "20")
        rule.onNodeWithText("19 支").assertExists()
        // The previous day's date, shown on the cigarette-box entry recorded before the clock
        // moved forward.
        rule.onNodeWithText("2024-04-30").assertExists()
        rule.onNodeWithText("当日结算·成功戒断").performScrollTo()
        rule.onNodeWithText("余额 10").assertExists()
        rule.onNodeWithText("打卡记录").performScrollTo().performClick()
        waitText("省 ¥20")
        rule.onNodeWithText("成功戒断").assertExists()
        rule.onNodeWithText("未打卡").assertExists()
    }

    @Test
    fun editDialogChecksAgeAndCostThenSavesAndShowsSavedValues() {
        loggedIn()
        open("我的")
        waitText("编辑资料")
        rule.onNodeWithText("编辑资料").performScrollTo().performClick()
        waitText("宿主资料修改")
        // Clears before typing because performTextInput appends.
        fun type(field: String, value: String) =
            rule.onNodeWithText(field).run { performTextClearance(); performTextInput(value) }
        // The dialog is taller than Robolectric's 470dp screen: its buttons are laid out off screen.
        val save = { rule.onNodeWithText("保存修改").performSemanticsAction(SemanticsActions.OnClick) }
        fun saveExpecting(error: String) {
            save()
            waitText(error)
        }
        // The error checks run in a fixed order: a non-integer age, then an age outside 10-100,
        // then a cost that is not above 0. Each bad value is replaced before the next check is
        // provoked.
        type("年龄", "abc")
        saveExpecting("年龄应为整数")
        type("年龄", "9")
        saveExpecting("年龄应在 10-100 之间")
        type("年龄", "40")
        type("单支成本(元)", "0")
        saveExpecting("单日成本应大于 0")
        type("单支成本(元)", "25.5")
        save()
        waitGone("宿主资料修改")
        // Also waits for the last error text to leave, so no stale message survives the successful
        // save.
        waitGone("单日成本应大于 0")
        val user = runBlocking { repo.profile().user }
        // Reads the saved values back from the stub rather than from the screen.
        assertEquals(40 to 25.5, user.age to user.dailyCost)
        rule.onNodeWithText("编辑资料").performScrollTo().performClick()
        waitText("宿主资料修改")
        // Reopening the dialog must prefill the values just saved.
        rule.onNodeWithText("40").assertExists()
        rule.onNodeWithText("25.5").assertExists()
    }

    @Test
    fun balanceCardOpensSpriteDialogAndTopButtonOpensSettings() {
        loggedIn()
        open("我的")
        waitText("积分余额")
        rule.onNodeWithText("积分余额").performScrollTo().performClick()
        waitText("本系统送的，留着吧~将来自有妙用")
        rule.onNodeWithText("收下了").performClick()
        waitGone("本系统送的")
        // On the profile screen, the top 返回 button leads to settings, identified by 检查更新.
        rule.onNodeWithText("返回").performClick()
        waitText("检查更新")
        rule.onNodeWithText("设置").assertExists()
    }

    @Test
    fun logoutClearsTokenAndShowsLogin() {
        loggedIn()
        open("我的")
        waitText("退出登录")
        // Substring matching, because the button label carries more text than 退出登录.
        rule.onNodeWithText("退出登录", substring = true).performScrollTo().performClick()
        waitText("戒个什么系统")
        assertNull(runBlocking { repo.settings.token() })
    }
}
