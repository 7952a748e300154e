package com.zalvano.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * 单 Activity 入口，承载整个 Compose 应用。
 *
 * `enableEdgeToEdge()` 让内容延伸到状态栏/导航栏之下。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first frame is already edge to edge. Screens must pad for
        // system insets.
        enableEdgeToEdge()
        setContent { ZalvanoApp() }
    }
}
