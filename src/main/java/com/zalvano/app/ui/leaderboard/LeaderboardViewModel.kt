/*
 * Holds leaderboard screen state in one StateFlow: loading starts when the model is created, each
 * refresh fetches from the repository in viewModelScope and folds success or failure into UiState,
 * and the UI clears errors or records a one-time locate through small update calls.
 */
package com.zalvano.app.ui.leaderboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.zalvano.app.data.AppRepository
import com.zalvano.app.data.model.LeaderboardResp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LeaderboardViewModel(private val repo: AppRepository) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val error: String? = null,
        val data: LeaderboardResp? = null,
        val locatedOnce: Boolean = false,
    )
    private val _ui = MutableStateFlow(UiState())
    val ui = _ui.asStateFlow()

    init { refresh(initial = true) }

    fun refresh(initial: Boolean = false) {
        // An initial load sets loading and a later one sets refreshing; existing data and error
        // stay shown until the fetch ends.
        _ui.update { it.copy(loading = initial, refreshing = !initial) }
        viewModelScope.launch {
            try {
                val resp = repo.leaderboard()
                _ui.update { it.copy(loading = false, refreshing = false, error = null, data = resp) }
            } catch (e: Exception) {
                // On failure, earlier data is kept, so a failed refresh still shows the last
                // leaderboard.
                _ui.update { it.copy(loading = false, refreshing = false, error = e.message) }
            }
        }
    }

    fun dismissError() { _ui.update { it.copy(error = null) } }
    fun markLocated() { _ui.update { it.copy(locatedOnce = true) } }
}

/** 带 Repository 参数创建 LeaderboardViewModel 的工厂。 */
fun LeaderboardFactory(repo: AppRepository) = viewModelFactory { initializer { LeaderboardViewModel(repo) } }
