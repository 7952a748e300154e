/*
 * Holds the profile screen's state in one StateFlow and fills it from the repository: the profile
 * first, then point records, daily records and the relapse box. The loaded profile also seeds the
 * edit form fields. The edit methods change those fields one at a time until saveEdit checks them,
 * sends the update and reloads the profile. A failed load or save puts its message into error
 * until it is dismissed, and the busy flag stops overlapping saves.
 */
package com.zalvano.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.zalvano.app.data.AppRepository
import com.zalvano.app.data.model.DailyRecordDto
import com.zalvano.app.data.model.PointRecordDto
import com.zalvano.app.data.model.ProfileResp
import com.zalvano.app.data.model.RelapseBoxResp
import com.zalvano.app.data.model.UpdateProfileReq
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(private val repo: AppRepository) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val busy: Boolean = false,
        val error: String? = null,
        val profile: ProfileResp? = null,
        val pointRecords: List<PointRecordDto> = emptyList(),
        val dailyRecords: List<DailyRecordDto> = emptyList(),
        val relapseBox: RelapseBoxResp? = null,
        val tab: Int = 0,
        val showEdit: Boolean = false,
        val editAge: String = "",
        val editCost: String = "",
        val editFrequency: String = "one",
    )

    /**
     * Starts with loading true, and refresh clears it on both success and failure.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            try {
                val p = repo.profile()
                _ui.update {
                    it.copy(
                        loading = false, error = null, profile = p,
                        editAge = p.user.age.toString(),
                        editCost = trimCost(p.user.dailyCost),
                        editFrequency = p.user.smokeFrequency,
                    )
                }
                // Records load only after the profile succeeds, so a failed profile call skips
                // them.
                loadRecords()
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    private suspend fun loadRecords() {
        // Failures here are ignored; the previous values stay in place.
        try {
            // Both lists are written in one update, so if dailyRecords throws, the point records
            // just fetched are dropped too.
            val pr = repo.pointRecords()
            val dr = repo.dailyRecords()
            _ui.update { it.copy(pointRecords = pr.items, dailyRecords = dr.items) }
        } catch (e: Exception) {
        }
        // The relapse box is in its own try so that its failure leaves the two lists untouched.
        try {
            val r = repo.relapseBox()
            _ui.update { it.copy(relapseBox = r) }
        } catch (e: Exception) {
        }
    }

    fun dismissError() { _ui.update { it.copy(error = null) } }
    fun switchTab(tab: Int) { _ui.update { it.copy(tab = tab) } }

    fun openEdit() { _ui.update { it.copy(showEdit = true) } }
    fun closeEdit() { _ui.update { it.copy(showEdit = false) } }
    fun editAge(v: String) { _ui.update { it.copy(editAge = v) } }
    fun editCost(v: String) { _ui.update { it.copy(editCost = v) } }
    fun editFrequency(v: String) { _ui.update { it.copy(editFrequency = v) } }

    fun saveEdit() {
        // The request uses editFrequency from this snapshot, so edits made while the save runs are
        // not sent.
        val s = _ui.value
        if (s.busy) return
        val age = s.editAge.trim().toIntOrNull()
            ?: return _ui.update { it.copy(error = "年龄应为整数") }
        val cost = s.editCost.trim().toDoubleOrNull()
            ?: return _ui.update { it.copy(error = "单日成本应为数字") }
        // The parse checks run before the range checks. For example, "9" parses as an integer but
        // is rejected here.
        if (age !in 10..100) return _ui.update { it.copy(error = "年龄应在 10-100 之间") }
        if (cost <= 0.0) return _ui.update { it.copy(error = "单日成本应大于 0") }
        // Busy is set before the coroutine starts, so a second tap returns at the busy check
        // instead of sending twice.
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.updateProfile(UpdateProfileReq(age, cost, s.editFrequency))
                val p = repo.profile()
                _ui.update {
                    it.copy(
                        busy = false,
                        profile = p,
                        showEdit = false,
                        editAge = age.toString(),
                        editCost = trimCost(cost),
                        editFrequency = p.user.smokeFrequency,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // If clearToken throws, onDone is never called.
            repo.clearToken()
            onDone()
        }
    }

    /**
     * Whole amounts lose their decimal part: 15.0 gives "15", while 12.5 stays "12.5".
     */
    private fun trimCost(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
}

/** 带 Repository 参数创建 ProfileViewModel 的工厂。 */
fun ProfileFactory(repo: AppRepository) = viewModelFactory { initializer { ProfileViewModel(repo) } }
