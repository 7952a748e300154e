package com.zalvano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvano.app.data.local.dataStore
import com.zalvano.app.data.model.RegisterReq
import com.zalvano.stub.StubServer
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app tests: a fresh stub server on 127.0.0.1 with a settable clock, cleared settings
 * (DataStore outlives the Application between tests) pointed at it through the app's own
 * server-address setting, and MainActivity launched on demand.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Effects run on the main looper, as in the app, not on the thread that resumes them. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    val server = StubServer()
    var now: LocalDateTime = LocalDateTime.of(2024, 5, 1, 10, 0)
    val app: ZalvanoApplication get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() = runBlocking {
        server.clock = { now }
        server.start()
        app.dataStore.edit { it.clear() }
        app.repository.settings.saveServerUrl(server.url)
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Registers [email] on the stub and stores its token, as a finished login would. */
    fun loggedIn(email: String = "host@example.com", dailyCost: Double = 20.0) = runBlocking {
        val repo = app.repository
        val code = repo.sendCode(email).devCode!!
        repo.saveToken(repo.register(RegisterReq(email, code, "male", 30, 5, "one", dailyCost)).token)
    }

    /**
     * Skips the splash tap (its version is stored), marks today's prompt as shown unless [prompt],
     * and stores the sprite switch.
     */
    fun pastSplash(prompt: Boolean = false, sprite: Boolean = false) = runBlocking {
        val settings = app.repository.settings
        settings.saveSplashVersion(1)
        if (!prompt) settings.saveCheckinPromptDate(now.toLocalDate().toString())
        settings.saveSpriteFloatingEnabled(sprite)
    }

    /** The window as drawn; needs native graphics. */
    fun draw(scenario: ActivityScenario<MainActivity>): Bitmap {
        lateinit var bitmap: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    fun waitGone(text: String) =
        waitFor("end of \"$text\"") { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits for [text], letting the main looper's clock run so that delays and replies come through. */
    fun waitText(text: String, timeoutMs: Long = 5_000) =
        waitFor("\"$text\"", timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitFor(what: String, timeoutMs: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "no $what after $timeoutMs ms in\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
            }
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
