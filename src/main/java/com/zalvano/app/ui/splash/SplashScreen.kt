/*
 * Decides at launch whether the splash screen waits for a tap or moves on by itself. It checks for
 * a saved token and compares a stored splash version with the installed package's versionCode. A
 * first effect reads both settings once and sets mode. A second effect, keyed on mode, runs the
 * two-second wait only once mode becomes "auto". The tap path stores the current versionCode
 * before calling onEnter, so the next launch of the same build with a token goes straight to the
 * auto path.
 */
package com.zalvano.app.ui.splash

import android.content.Context
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvano.app.R
import com.zalvano.app.data.AppRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 取当前运行包的 versionCode（取不到时为 1）。 */
private fun currentVersionCode(context: Context): Int = try {
    // Any exception from the package lookup lands in the catch, so the comparison then uses 1 as
    // the current version.
    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 the long code is truncated with toInt(), which keeps its low 32 bits, the plain
    // versionCode part; older releases read the deprecated int field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
} catch (_: Exception) { 1 }

/**
 * 启动页：
 * - 未登录，或记下的启动页版本与当前 versionCode 不同 → 底部给主按钮，点了才进首页；
 *   点击时把本版 versionCode 存下。
 * - 已登录且版本相同 → 底部显示“正在加载”，2s 后自动进首页。
 */
@Composable
fun SplashScreen(repo: AppRepository, onEnter: (loggedIn: Boolean) -> Unit) {
    // This scope is tied to the composition, so a pending save started by the button is cancelled
    // if the screen leaves composition first.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null=待定（只显示背景图）；"tap"=需点击按钮进入；"auto"=显示加载提示后自动进入
    var mode by remember { mutableStateOf<String?>(null) }
    // Holds the token check so the button label and the value passed to onEnter agree.
    var loggedIn by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        val token = repo.settings.token()
        val seen = repo.settings.splashLastVersion()
        loggedIn = token != null
        // With a token, a stored 5 and a current 5, mode is "auto"; a stored 4, or no token at
        // all, gives "tap".
        mode = if (token != null && seen == currentVersionCode(context)) "auto" else "tap"
    }

    // Leaving composition cancels the pending delay, so onEnter is not called after the screen is
    // gone.
    LaunchedEffect(mode) {
        if (mode == "auto") {
            delay(2000)
            // Passing true is sound here because mode is only "auto" when a token was found.
            onEnter(true)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.img_splash),
            contentDescription = "启动页",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        when (mode) {
            // Drawing nothing while mode is null keeps the button and spinner from flashing before
            // the check ends.
            null -> Unit   // 还没判完：只露出背景图，不闪按钮/转圈
            "tap" -> {
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 48.dp, vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // 记下本版 versionCode，供下次启动比对
                                repo.settings.saveSplashVersion(currentVersionCode(context))
                                // Runs only after saveSplashVersion returns, so the version is
                                // stored before leaving; if the save throws, onEnter is skipped.
                                onEnter(loggedIn)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                    ) {
                        // The label depends on the login state read at launch.
                        Text(if (loggedIn) "立即体验" else "进入", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            else -> {   // "auto"：底部只显示“正在加载”提示
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 40.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "正在加载…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
