/*
 * Drives a login and registration screen backed by one immutable UiState held in a StateFlow,
 * which the UI observes and edits through update. Sending a code starts a 60-second countdown that
 * blocks resends until it ends. Submitting either logs in and saves the token right away, or
 * registers and parks the RegisterResp in state until confirmActivation saves its token. Every
 * network call sets busy first and clears it on success or failure, putting the exception message
 * into error.
 */
package com.zalvano.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.zalvano.app.data.AppRepository
import com.zalvano.app.data.model.RegisterReq
import com.zalvano.app.data.model.RegisterResp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repo: AppRepository
) : ViewModel() {

    /**
     * Form inputs stay raw strings and are parsed only in submit; countdown counts seconds left
     * before another code can be sent.
     */
    data class UiState(
        val mode: String = "login",      // login | register
        val email: String = "",
        val code: String = "",
        val gender: String = "male",
        val age: String = "",
        val smokeYears: String = "",
        val frequency: String = "one",
        val dailyCost: String = "",
        val devCode: String? = null,
        val countdown: Int = 0,
        val busy: Boolean = false,
        val error: String? = null,
        val activation: RegisterResp? = null,
        val serverUrl: String = "",
        val showServerDialog: Boolean = false
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * The stored server URL loads asynchronously, so serverUrl holds its default until this
     * coroutine finishes.
     */
    init {
        viewModelScope.launch {
            _ui.update { it.copy(serverUrl = repo.settings.serverUrl()) }
        }
    }

    fun update(transform: (UiState) -> UiState) {
        _ui.update(transform)
    }

    fun saveServerUrl(url: String) {
        viewModelScope.launch {
            // Surrounding whitespace is trimmed, and blank input falls back to a fixed default
            // instead of being saved empty.
            val clean = url.trim().let { if (it.isBlank()) "https://server.example/" else it }
            repo.updateServerUrl(clean)
            update { it.copy(serverUrl = clean, showServerDialog = false) }
        }
    }

    fun dismissError() = update { it.copy(error = null) }
    fun sendCode() {
        val s = _ui.value
        // A request in flight or a running countdown makes repeated taps no-ops.
        if (s.busy || s.countdown > 0) return
        if (s.email.isBlank()) {
            update { it.copy(error = "请先输入邮箱") }
            return
        }
        // busy is set before launching, so a second call made right away is rejected by the guard
        // above.
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val resp = repo.sendCode(s.email)
                // The countdown starts at 60 only after the server accepts the request, so a
                // failure allows an immediate retry.
                update { it.copy(busy = false, devCode = resp.devCode, countdown = 60) }
                tickCountdown()
            } catch (e: Exception) {
                update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    private fun tickCountdown() {
        viewModelScope.launch {
            // The loop reads the live state each second. From 60 it takes 60 ticks to reach 0 and
            // end.
            while (_ui.value.countdown > 0) {
                delay(1000)
                // The check inside the transform keeps countdown from going below zero if it was
                // set to 0 during the delay.
                _ui.update { if (it.countdown > 0) it.copy(countdown = it.countdown - 1) else it }
            }
        }
    }

    /** mode == login 时登录成功后保存 token 并回调；注册成功 → 激活信息存入状态由 UI 展示 */
    fun submit(onAuthed: () -> Unit) {
        // This snapshot is what gets sent, so edits made after tapping submit are ignored by this
        // request.
        val s = _ui.value
        if (s.busy) return
        if (s.email.isBlank() || s.code.isBlank()) {
            update { it.copy(error = "请输入邮箱与验证码") }
            return
        }
        if (s.mode == "register") {
            val age = s.age.toIntOrNull()
            val years = s.smokeYears.toIntOrNull()
            val cost = s.dailyCost.toDoubleOrNull()
            // Each failing check sets one message and stops, for example age "9" or dailyCost "0".
            if (age == null || age < 10 || age > 100) {
                update { it.copy(error = "请输入 10-100 的年龄") }; return
            }
            if (years == null || years < 0 || years > 80) {
                update { it.copy(error = "请输入 0-80 的抽烟年限") }; return
            }
            if (cost == null || cost <= 0) {
                update { it.copy(error = "请输入大于 0 的单日抽烟成本") }; return
            }
            update { it.copy(busy = true, error = null) }
            viewModelScope.launch {
                try {
                    val resp = repo.register(
                        RegisterReq(
                            email = s.email,
                            code = s.code,
                            gender = s.gender,
                            age = age,
                            smokeYears = years,
                            frequency = s.frequency,
                            dailyCost = cost
                        )
                    )
                    // The token is not saved yet, and onAuthed is not called until
                    // confirmActivation.
                    update { it.copy(busy = false, activation = resp) }
                } catch (e: Exception) {
                    update { it.copy(busy = false, error = e.message) }
                }
            }
        } else {
            update { it.copy(busy = true, error = null) }
            viewModelScope.launch {
                try {
                    val auth = repo.login(s.email, s.code)
                    // The token is saved before onAuthed, so the next screen already has it.
                    repo.saveToken(auth.token)
                    update { it.copy(busy = false) }
                    onAuthed()
                } catch (e: Exception) {
                    update { it.copy(busy = false, error = e.message) }
                }
            }
        }
    }

    fun confirmActivation(onAuthed: () -> Unit) {
        // With no pending activation this does nothing.
        val act = _ui.value.activation ?: return
        viewModelScope.launch {
            repo.saveToken(act.token)
            update { it.copy(activation = null) }
            onAuthed()
        }
    }
}

/** 带 Repository 参数创建 AuthViewModel 的工厂。 */
fun AuthFactory(repo: AppRepository) = viewModelFactory { initializer { AuthViewModel(repo) } }
