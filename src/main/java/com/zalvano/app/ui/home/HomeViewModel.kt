/*
 * Keeps the home screen's entire state in one immutable UiState held by a StateFlow, and every
 * action replaces that state with a modified copy. Actions that talk to AppRepository run in
 * viewModelScope. On success they write the result into the state, and on any exception they put
 * the exception message into error. The shared busy flag makes justOne, sign and settle ignore
 * calls while one of them is still running. After a sign or settle succeeds, the home data is
 * fetched again so the screen shows the server's updated view.
 */
package com.zalvano.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.zalvano.app.data.AppRepository
import com.zalvano.app.data.model.DailyRecordDto
import com.zalvano.app.data.model.HomeResp
import com.zalvano.app.data.model.SettleResp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(private val repo: AppRepository) : ViewModel() {

    /**
     * Each field drives one piece of UI, and every change goes through copy, so observers always
     * see a complete snapshot.
     */
    data class UiState(
        val loading: Boolean = true,
        val busy: Boolean = false,
        val error: String? = null,
        val data: HomeResp? = null,
        val showQuestion: Boolean = false,
        val settleResult: SettleResp? = null,
        /** 隔天首次打开时弹出的鼓励 Dialog 及其文案 */
        val showDailyPrompt: Boolean = false,
        val dailyPromptText: String = "",
        /** 渴望按钮——随机励志句 + 累计次数 */
        val showCraving: Boolean = false,
        val cravingText: String = "",
        val cravingRecorded: Int = 0,
        /** 记录一根后的提示 */
        val showJustOneAlert: Boolean = false,
        val relapseTodayCount: Int = 0,
        /** 精灵弹层 */
        val showSprite: Boolean = false,
        /** 日历弹层及其每日记录 */
        val showCalendar: Boolean = false,
        val calendarRecords: List<DailyRecordDto> = emptyList()
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** 构造时的首次加载已发起后置为 true。 */
    @Volatile
    private var firstLoadDone = false

    init {
        // Only the constructor passes initial = true. The flag is set as soon as that load is
        // launched, not when it finishes.
        refresh(initial = true)
        firstLoadDone = true
    }

    fun refresh(initial: Boolean = false) {
        // 首次加载发起之前，忽略非首屏的刷新请求
        if (!initial && !firstLoadDone) return
        // A later refresh sets loading to false, so reloading in the background does not bring
        // back the full-screen loading state.
        _ui.update { it.copy(loading = initial) }
        viewModelScope.launch {
            try {
                val home = repo.home()
                // 今日签到开放且未签、今天尚未弹过时，弹出鼓励
                val today = home.today
                // The prompt date is compared with today's date and saved before the dialog is
                // shown. So the prompt appears at most once per date, even if refresh runs several
                // times.
                val shouldPrompt = today.phase == "SIGNIN_OPEN" &&
                    !today.signed &&
                    repo.settings.checkinPromptLastDate() != today.date
                var promptText = ""
                if (shouldPrompt) {
                    promptText = randomEncouragement()
                    repo.settings.saveCheckinPromptDate(today.date)
                }
                _ui.update {
                    it.copy(
                        loading = false, error = null, data = home,
                        // 弹层已显示时刷新不覆盖，避免文案闪变
                        showDailyPrompt = it.showDailyPrompt || shouldPrompt,
                        dailyPromptText = promptText.ifEmpty { it.dailyPromptText }
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun dismissError() = _ui.update { it.copy(error = null) }

    /** 隔天首次打开的鼓励 Dialog 关闭 */
    fun dismissDailyPrompt() = _ui.update { it.copy(showDailyPrompt = false) }

    // ---------- 渴望按钮 ----------

    fun openCraving() = _ui.update {
        // The counter resets each time the dialog opens, so cravingRecorded counts only the
        // cigarettes recorded during this opening.
        it.copy(showCraving = true, cravingText = CRAVING_LINES.random(), cravingRecorded = 0)
    }
    fun dismissCraving() = _ui.update { it.copy(showCraving = false) }
    fun dismissJustOneAlert() = _ui.update { it.copy(showJustOneAlert = false) }

    /** 记录抽了一根，并弹出提示 */
    fun justOne() {
        // A second tap while a request is running is dropped rather than queued.
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val r = repo.recordCigarette()
                _ui.update {
                    it.copy(
                        busy = false,
                        cravingRecorded = it.cravingRecorded + 1,
                        showJustOneAlert = true,
                        relapseTodayCount = r.todayCount
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    // ---------- 精灵 ----------

    fun showSprite() = _ui.update { it.copy(showSprite = true) }
    fun dismissSprite() = _ui.update { it.copy(showSprite = false) }

    fun sign(fromPrompt: Boolean = false) {
        if (_ui.value.busy) return
        // When signing from the daily prompt, the prompt closes right away; otherwise its
        // visibility is left unchanged.
        _ui.update { it.copy(busy = true, error = null, showDailyPrompt = if (fromPrompt) false else it.showDailyPrompt) }
        viewModelScope.launch {
            try {
                // Home is reloaded only after sign succeeds. If sign throws, the old data stays on
                // screen.
                repo.sign()
                val home = repo.home()
                _ui.update { it.copy(busy = false, data = home) }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    fun askSettle() = _ui.update { it.copy(showQuestion = true) }
    fun dismissQuestion() = _ui.update { it.copy(showQuestion = false) }

    fun settle(smoked: Boolean) {
        if (_ui.value.busy) return
        // The question dialog closes before the request starts, so a failure shows only the error.
        _ui.update { it.copy(busy = true, error = null, showQuestion = false) }
        viewModelScope.launch {
            try {
                val r = repo.settle(smoked)
                val home = repo.home()
                // settleResult stays set until dismissResult clears it.
                _ui.update { it.copy(busy = false, data = home, settleResult = r) }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message) }
            }
        }
    }

    fun dismissResult() = _ui.update { it.copy(settleResult = null) }

    fun openCalendar() {
        // This checks busy but never sets it. The calendar opens only once the records arrive, and
        // if loading fails it stays closed.
        if (_ui.value.busy) return
        viewModelScope.launch {
            try {
                val items = repo.dailyRecords().items
                _ui.update { it.copy(showCalendar = true, calendarRecords = items) }
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.message) }
            }
        }
    }
    fun dismissCalendar() = _ui.update { it.copy(showCalendar = false) }
}

/** 带 Repository 参数创建 HomeViewModel 的工厂。 */
fun HomeFactory(repo: AppRepository) = viewModelFactory { initializer { HomeViewModel(repo) } }
