// StubApiTest: drives the app's own AppRepository against the in-memory StubServer (stubs/)
// through one day's check-in loop, plus the login error path.
package com.zalvano.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalvano.app.data.ApiException
import com.zalvano.app.data.AppRepository
import com.zalvano.app.data.model.RegisterReq
import com.zalvano.stub.StubServer
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StubApiTest {
    private lateinit var server: StubServer
    private lateinit var repo: AppRepository
    /**
     * Fake time that the server's clock lambda reads on every call, so reassigning it moves the
     * server through the day; it starts at 10:00, inside sign-in hours.
     */
    private var now = LocalDateTime.of(2024, 5, 1, 10, 0)

    @Before
    fun setUp() = runBlocking<Unit> {
        server = StubServer().also { it.clock = { now } }.start()
        repo = (ApplicationProvider.getApplicationContext<Context>() as ZalvanoApplication).repository
        repo.clearToken() // DataStore outlives the Application between tests
        // Must follow start(), since url throws until the server is bound to its port.
        repo.settings.saveServerUrl(server.url)
    }

    /**
     * Each test gets a fresh server, so users, codes and tokens never carry over.
     */
    @After
    fun tearDown() = server.stop()

    @Test
    fun registerSignSettleDay() = runBlocking<Unit> {
        val email = "host@example.com"
        val code = repo.sendCode(email).devCode!!
        val reg = repo.register(RegisterReq(email, code, gender = "male", age = 30, smokeYears = 5,
            frequency = "one", dailyCost = 20.0))
        // monthSaved is 30 × dailyCost, here 30 × 20.0 = 600.
        assertEquals(600.0, reg.activation.monthSaved, 0.001)
        repo.saveToken(reg.token)

        val home = repo.home()
        assertEquals("2024-05-01", home.today.date)
        assertEquals("SIGNIN_OPEN", home.today.phase)
        assertEquals("2024-05-01", repo.sign().date)
        assertEquals("SIGNED_WAITING", repo.home().today.phase)

        // 21:30 is past the 21:00 settle hour, so the signed day now reads SETTLE_OPEN.
        now = LocalDateTime.of(2024, 5, 1, 21, 30)
        assertEquals("SETTLE_OPEN", repo.home().today.phase)
        val settle = repo.settle(false)
        assertEquals("success", settle.resultType)
        // On the first success day the streak is 1, which reaches no milestone, so the change is
        // just the 10 base points.
        assertTrue(settle.pointsChange > 0)
        assertEquals("SETTLED", repo.home().today.phase)

        val board = repo.leaderboard()
        // This is the only user on this test's server, so rank 1.
        assertEquals(1, board.myRank)
        assertEquals(settle.newBalance, board.items.single { it.isSelf }.points)
        val profile = repo.profile()
        assertEquals(settle.newBalance, profile.user.points)
        assertEquals(1, profile.stats.currentStreak)
        assertEquals(20.0, profile.stats.totalSaved, 0.001)
        assertEquals("success", repo.dailyRecords().items.first().status)
    }

    @Test
    fun wrongLoginCodeIsApiException() = runBlocking<Unit> {
        val email = "nobody@example.com"
        val code = repo.sendCode(email).devCode!!
        // Any code other than the issued one; the two literals differ, so one of them always
        // misses.
        val wrong = if (code == "000000") "111111" else "000000"
        try {
            repo.login(email, wrong)
            fail("login with a wrong code should fail")
        } catch (e: ApiException) {
            // The server sends 400 with this code and message in its error body; the test expects
            // the repository to surface both on ApiException.
            assertEquals("INVALID_CODE", e.code)
            assertEquals("验证码错误或已过期", e.message)
        }
    }
}
