package com.zalvano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Job 1: MainActivity -> ZalvanoApp -> AppRoot -> splash; also the start command's screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsOnSplashAndSavesScreenshot() {
        val scenario = launch()
        waitText("进入")
        rule.onNodeWithContentDescription("启动页").assertExists()
        rule.onNodeWithText("进入").assertExists()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot -> ${out.absolutePath}")
            assertTrue(out.length() > 0)
        }
    }
}
