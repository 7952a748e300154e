/*
 * Reads and writes a few app settings in the shared Preferences DataStore, each through a typed
 * key declared in the companion object. Every getter takes the first snapshot of the store's data
 * flow and falls back to a default when the key is missing. Every setter runs one edit that
 * changes a single key.
 */
package com.zalvano.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** 应用唯一的偏好设置存储（文件 settings.preferences_pb）。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * 本地持久化：
 * - token：登录凭证
 * - serverUrl：后端地址（未设置时用默认值）
 * - splashLastVersion：上一次记录的 splash 版本号
 */
class SettingsStore(private val context: Context) {

    // Returns null until a token is saved, and again after saveToken(null).
    suspend fun token(): String? = context.dataStore.data.first()[KEY_TOKEN]

    suspend fun serverUrl(): String =
        context.dataStore.data.first()[KEY_SERVER_URL] ?: DEFAULT_SERVER_URL

    // Returns 0 until saveSplashVersion has stored a value.
    suspend fun splashLastVersion(): Int =
        context.dataStore.data.first()[KEY_SPLASH_VERSION] ?: 0

    // Null until saveCheckinPromptDate runs; the string is stored exactly as given, with no format
    // check.
    suspend fun checkinPromptLastDate(): String? =
        context.dataStore.data.first()[KEY_CHECKIN_PROMPT_DATE]

    // A missing key reads as true, so the feature stays on until it is explicitly saved as false;
    // chatTtsEnabled follows the same rule.
    suspend fun spriteFloatingEnabled(): Boolean =
        context.dataStore.data.first()[KEY_SPRITE_FLOATING] ?: true

    suspend fun chatTtsEnabled(): Boolean =
        context.dataStore.data.first()[KEY_CHAT_TTS] ?: true

    suspend fun saveToken(token: String?) {
        // A null token removes the key rather than storing a value, so token() reads null again.
        context.dataStore.edit { prefs ->
            if (token == null) prefs.remove(KEY_TOKEN) else prefs[KEY_TOKEN] = token
        }
    }

    // A saved URL replaces DEFAULT_SERVER_URL for serverUrl(); this method does not validate it.
    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { it[KEY_SERVER_URL] = url }
    }

    suspend fun saveSplashVersion(version: Int) {
        context.dataStore.edit { it[KEY_SPLASH_VERSION] = version }
    }

    suspend fun saveCheckinPromptDate(date: String) {
        context.dataStore.edit { it[KEY_CHECKIN_PROMPT_DATE] = date }
    }

    suspend fun saveSpriteFloatingEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_SPRITE_FLOATING] = enabled }
    }

    suspend fun saveChatTtsEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_CHAT_TTS] = enabled }
    }

    // The key name strings are what get persisted, so renaming one leaves previously stored values
    // unread under the new name.
    companion object {
        const val DEFAULT_SERVER_URL = "https://app-server.example/"
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_SERVER_URL = stringPreferencesKey("server_url")
        val KEY_SPLASH_VERSION = intPreferencesKey("splash_last_version")
        val KEY_CHECKIN_PROMPT_DATE = stringPreferencesKey("checkin_prompt_last_date")
        val KEY_SPRITE_FLOATING = booleanPreferencesKey("sprite_floating_enabled")
        val KEY_CHAT_TTS = booleanPreferencesKey("chat_tts_enabled")
    }
}
