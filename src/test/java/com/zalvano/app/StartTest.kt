/*
 * Robolectric UI tests that launch the app and inspect what it renders. One waits for the splash's
 * "进入" button and saves a PNG screenshot. The other taps the button and checks pixel luminance to
 * confirm the login title is drawn light.
 */
package com.zalvano.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Start: MainActivity -> ZalvanoApp -> AppRoot -> splash; also the start command's screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsOnSplashAndSavesScreenshot() {
        val scenario = launch()
        waitText("进入")
        rule.onNodeWithContentDescription("启动页").assertExists()
        rule.onNodeWithText("进入").assertExists()
        // A relative path, so the PNG lands under the test process's working directory.
        val out = File("target/start.png")
        out.outputStream().use { draw(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${out.absolutePath}")
        assertTrue(out.length() > 0)
    }

    /** Text with no colour of its own is drawn light on the dark background. */
    @Test
    fun loginTitleIsDrawnLight() {
        val scenario = launch()
        waitText("进入")
        rule.onNodeWithText("进入").performClick()
        waitText("戒个什么系统")
        val title = rule.onNodeWithText("戒个什么系统").fetchSemanticsNode().boundsInWindow
        val bitmap = draw(scenario)
        // Keeps the highest luminance (0 for black, 1 for white) over the title's bounds truncated
        // to Int; a zero-width or zero-height box gives an empty range, and maxOf then throws.
        val brightest = (title.left.toInt() until title.right.toInt()).maxOf { x ->
            (title.top.toInt() until title.bottom.toInt()).maxOf { y -> Color.luminance(bitmap.getPixel(x, y)) }
        }
        assertTrue("title's brightest pixel has luminance $brightest", brightest > 0.5f)
    }
}
