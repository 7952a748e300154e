/*
 * Saves the chat TTS switch through the repository's settings; call it from a coroutine.
 */
package com.zalvano.app.ui.settings

import com.zalvano.app.ZalvanoApplication

/** 对话 TTS 开关写入。 */
suspend fun setChatTtsEnabled(app: ZalvanoApplication, enabled: Boolean) {
    app.repository.settings.saveChatTtsEnabled(enabled)
}
