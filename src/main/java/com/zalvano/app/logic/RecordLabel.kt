package com.zalvano.app.logic

/**
 * User-facing label + tone for a record status.
 * [kind] is one of: good / pending / bad / neutral.
 */
data class RecordLabel(val text: String, val kind: String)
