/*
 * Runs an in-memory AI chat. Messages live in a remembered state list; send() appends the user
 * turn, posts the whole list through repository.chat, then appends the reply plus one line per
 * returned action. The busy flag gates sending and shows a thinking row, and error shows the last
 * failure above the input. Replies can be read aloud through ReplySpeaker, which is created with
 * the screen and shut down when it leaves composition. Nothing is stored, so the conversation
 * exists only while this composable stays composed.
 */
package com.zalvano.app.ui.chat

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvano.app.ZalvanoApplication
import com.zalvano.app.data.model.ChatMessage
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * File-private, so only code in this file can create or read these.
 */
private data class UiMsg(val role: String, val content: String)

/** AI 对话全屏浮层：从悬浮小精灵或入口打开，关闭即丢弃本次对话。 */
@Composable
fun ChatScreen(fromSprite: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as ZalvanoApplication
    val scope = rememberCoroutineScope()
    /**
     * A snapshot list, so add() from the coroutine recomposes the LazyColumn and restarts the
     * scroll effect keyed on its size.
     */
    val messages = remember { mutableStateListOf<UiMsg>() }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    /**
     * Remembered so one speaker, and at most one live TTS engine, serves the whole screen until
     * the DisposableEffect releases it.
     */
    val speaker = remember { ReplySpeaker(context) }
    DisposableEffect(Unit) { onDispose { speaker.shutdown() } }
    // 新消息到来时滚到最后一条
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }

    fun send() {
        // The trimmed text is what gets stored and sent; whitespace-only input returns here, as
        // does any call made while a reply is pending.
        val text = input.trim()
        if (text.isEmpty() || busy) return
        // The user turn is added before the request so the list mapped below already ends with it.
        messages.add(UiMsg("user", text))
        input = ""
        busy = true
        error = null
        scope.launch {
            try {
                // Every turn so far is mapped and sent, including action lines stored as assistant
                // messages, so the repository receives the full history rather than only the new
                // text.
                val resp = app.repository.chat(messages.map { ChatMessage(it.role, it.content) })
                messages.add(UiMsg("assistant", resp.reply))
                // Each action becomes its own assistant bubble; for example a failed action for
                // tool X with detail D reads 【X】失败：D.
                resp.actions.forEach { a ->
                    messages.add(UiMsg("assistant", "【${a.tool}】${if (a.ok) "成功" else "失败"}：${a.detail}"))
                }
                // Only the main reply is spoken, never the action lines, and only when it is
                // non-blank and the stored setting is on.
                if (resp.reply.isNotBlank() && app.repository.settings.chatTtsEnabled()) speaker.speak(resp.reply)
            } catch (e: Exception) {
                // The message can be null, which leaves no error line rather than showing an empty
                // one.
                error = e.message
            } finally {
                // Runs on success and failure alike, so the send button and the thinking row
                // recover after every request.
                busy = false
            }
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (fromSprite) "系统小精灵" else "系统助手", style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f))
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (messages.isEmpty()) item {
                    Text("宿主你好，有什么想和系统聊的？", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                items(messages) { m ->
                    val mine = m.role == "user"
                    // User turns align right on primaryContainer; every other role, including
                    // action lines, aligns left on surfaceVariant.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.widthIn(max = 300.dp),
                        ) { Text(m.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) }
                    }
                }
                // Appended after the messages, so it sits below the last one; the scroll effect
                // targets messages.size - 1 and does not bring this row into view.
                if (busy) item { Text("思考中…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, placeholder = { Text("和系统聊聊…") },
                    modifier = Modifier.weight(1f), maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // Enabled only with non-blank input and no pending reply, the same conditions the
                // guard inside send() checks.
                Button(onClick = ::send, enabled = !busy && input.isNotBlank()) { Text("发送") }
            }
        }
    }
}

/** 回复语音播报：首次播报时才创建 TTS，初始化成功后设为中文。 */
private class ReplySpeaker(private val context: Context) {
    /**
     * Created lazily by the first speak() and cleared by shutdown().
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only inside a successful init callback; until then each speak() also keeps its text in
     * pending.
     */
    private var ready = false
    /**
     * Holds only the latest text: two speak() calls before init leave just the second to be
     * replayed.
     */
    private var pending: String? = null

    fun speak(text: String) {
        // TextToSpeech binds to its engine asynchronously and reports through this listener; on
        // SUCCESS it sets Chinese and replays pending, on any other status it just drops pending
        // and ready stays false.
        val t = tts ?: TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                tts?.setLanguage(Locale.CHINESE)
                pending?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "reply") }
            }
            pending = null
        }.also { tts = it }
        // 引擎未绑定时这次 speak 会失败，记下文本等初始化成功后再读一遍
        if (!ready) pending = text
        // QUEUE_FLUSH drops whatever is still being read, so a new reply interrupts the previous
        // one; every utterance uses the same id "reply".
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply")
    }

    /**
     * Releases the engine and nulls the field, so a later speak() would build a new one.
     */
    fun shutdown() {
        tts?.shutdown()
        tts = null
    }
}
