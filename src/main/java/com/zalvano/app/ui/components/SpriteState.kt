/*
 * Holds a process-wide flag that starts as true; collectors get it read-only, and only update
 * changes it, with a repeated equal value emitting nothing.
 */
package com.zalvano.app.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SpriteState {
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled   // 外部只读

    fun update(value: Boolean) {
        _enabled.value = value
    }
}
