/*
 * Shows two stored switches and an update check. The switches start as true, then a one-time
 * effect replaces them with the saved values. Each change updates local state at once and writes
 * through a helper in a coroutine, and the sprite switch also pushes to SpriteState. The update
 * check calls repository.appLatest and keeps the result in latest, which drives the version,
 * changelog and download rows. Failures there, or in opening the download link, go to the shared
 * error bar.
 */
package com.zalvano.app.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.AppLatestResp
import com.zalvano.app.ui.components.ErrorBar
import com.zalvano.app.ui.components.SpriteState
import kotlinx.coroutines.launch

/** 设置页：悬浮小精灵、对话语音播报两个开关 + 检查更新。 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as ZalvanoApplication
    val scope = rememberCoroutineScope()
    // These are placeholders until the effect below loads the saved values, so the switches can
    // show as on for a moment before flipping.
    var sprite by remember { mutableStateOf(true) }
    var tts by remember { mutableStateOf(true) }
    var latest by remember { mutableStateOf<AppLatestResp?>(null) }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Computed once per composition lifetime; versionName can be null or the lookup can throw, and
    // both cases leave an empty string after the label.
    val version = remember {
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (e: Exception) { null } ?: ""
    }
    // 进入时读取一次已保存的开关
    LaunchedEffect(Unit) {
        sprite = app.repository.settings.spriteFloatingEnabled()
        tts = app.repository.settings.chatTtsEnabled()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { SettingsBackIcon() }
            Text("设置", style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        ErrorBar(error) { error = null }
        SwitchRow("悬浮小精灵", sprite, "sprite_switch") { v ->
            sprite = v
            // The write is launched, but SpriteState.update runs right away, so the in-memory
            // state changes before the stored value does.
            scope.launch { setSpriteFloatingEnabled(app, v) }
            SpriteState.update(v)
        }
        SwitchRow("对话语音播报", tts, "tts_switch") { v ->
            tts = v
            scope.launch { setChatTtsEnabled(app, v) }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("当前版本 $version", modifier = Modifier.weight(1f))
            // checking disables the button during the request, and error is cleared first so an
            // old message does not sit beside a new result.
            OutlinedButton(
                onClick = {
                    checking = true
                    error = null
                    scope.launch {
                        // A failure keeps the previous latest and shows the exception message;
                        // checking is reset after the try/catch on both paths.
                        try { latest = app.repository.appLatest() } catch (e: Exception) { error = e.message }
                        checking = false
                    }
                },
                enabled = !checking,
                modifier = Modifier.testTag("check_update"),
            ) { Text("检查更新") }
        }
        // These rows appear only after a check has succeeded at least once.
        latest?.let { l ->
            Text("最新版本 ${l.version}", style = MaterialTheme.typography.titleMedium)
            if (l.changelog.isNotBlank()) {
                Text(l.changelog, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
            }
            if (l.url.isNotEmpty()) {
                // ACTION_VIEW hands the URL to whichever app handles it; if none does,
                // startActivity throws and the message lands in the error bar.
                OutlinedButton(onClick = {
                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l.url))) } catch (e: Exception) { error = e.message }
                }, modifier = Modifier.padding(top = 8.dp)) { Text("下载") }
            }
        }
    }
}

/** 文字 + 开关的一行；开关带 testTag。 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        // onChange is wired straight to the Switch, so the caller owns checked and must update it
        // for the toggle to move.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
