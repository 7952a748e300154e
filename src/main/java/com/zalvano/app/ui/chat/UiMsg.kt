package com.zalvano.app.ui.chat

/**
 * File-private, so only code in this file can create or read these.
 */
private data class UiMsg(val role: String, val content: String)
