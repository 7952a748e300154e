/*
 * Saves the floating-window switch through the repository's settings; call it from a coroutine.
 */
package com.zalvano.app.ui.settings

import com.zalvano.app.ZalvanoApplication

/** 悬浮窗开关写入。 */
suspend fun setSpriteFloatingEnabled(app: ZalvanoApplication, enabled: Boolean) {
    app.repository.settings.saveSpriteFloatingEnabled(enabled)
}
