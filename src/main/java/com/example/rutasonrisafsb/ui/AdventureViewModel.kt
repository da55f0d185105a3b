/*
 * Loads the real progress, the test progress and the admin test name from AdventureStore, exposes
 * them through one AdventureUiState, and sends ticks and admin tools back to storage. The two
 * progresses live side by side in _normalProgress and testProgress, and state.progress mirrors
 * whichever one state.profile names. Every write runs on Dispatchers.IO through write(), which
 * sets saving around it and applies the in-memory change only after the store has succeeded.
 */
package com.example.rutasonrisafsb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.rutasonrisafsb.domain.ADMIN_CODE
import com.example.rutasonrisafsb.domain.AdventurePolicy
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.UserMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * loading starts true and stays so until the first read ends. error holds a user message until
 * dismissError clears it.
 */
data class AdventureUiState(
    val progress: AdventureProgress = AdventureProgress(),
    val mode: UserMode = UserMode.NORMAL,
    val profile: ProgressProfile = ProgressProfile.REAL,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val testName: String = ""
)

/**
 * The route's progress. Normal mode shows and changes the real progress; admin mode (never stored)
 * works on a separate test progress and leaves the real one as it is.
 */
class AdventureViewModel(application: Application) : AndroidViewModel(application) {
    private val store = AdventureStore(application)
    private val _state = MutableStateFlow(AdventureUiState())
    val state = _state.asStateFlow()
    private val _normalProgress = MutableStateFlow(AdventureProgress())
    /** The real progress, whatever the mode. */
    val normalProgress = _normalProgress.asStateFlow()
    /**
     * A plain field, not a flow: it reaches the UI only by being copied into state.progress.
     */
    private var testProgress = AdventureProgress()
    val policy = AdventurePolicy()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    Triple(store.readProgress(ProgressProfile.REAL), store.readProgress(ProgressProfile.TEST), store.readTestName())
                }
            }.onSuccess { (real, test, name) ->
                _normalProgress.value = real
                testProgress = test
                // shown() runs after both fields are set, so the progress matches the profile on
                // show even if admin mode was entered during the read.
                _state.update { it.copy(progress = shown(it.profile), testName = name, loading = false) }
            }.onFailure { _state.update { it.copy(loading = false, error = "No se pudo cargar el progreso.") } }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Ticks or unticks one brushing of the progress on show; the first tick sets the start date. */
    fun setBrushing(day: Int, time: BrushingTime, checked: Boolean) {
        val profile = _state.value.profile
        // The new progress is built from the stored copy of that profile, not from state.progress.
        // The system clock supplies the possible start date.
        save(profile, shown(profile).with(day, time, checked, LocalDate.now()))
    }

    fun enterAdmin(code: String): Boolean {
        // Surrounding spaces are ignored. Admin mode is never saved, so a new model starts in
        // normal mode.
        if (code.trim() != ADMIN_CODE) return false
        _state.update { it.copy(mode = UserMode.ADMIN, profile = ProgressProfile.TEST, progress = testProgress) }
        return true
    }

    /** False while a save runs. */
    fun exitAdmin(): Boolean {
        // While saving is true, the mode stays as it is and the caller gets false.
        if (_state.value.saving) return false
        _state.update { it.copy(mode = UserMode.NORMAL, profile = ProgressProfile.REAL, progress = _normalProgress.value) }
        return true
    }

    /**
     * Copies the real progress into the test slot; the real progress is only read.
     */
    fun copyNormalToTest() = save(ProgressProfile.TEST, _normalProgress.value)

    fun resetForTesting() = save(ProgressProfile.TEST, AdventureProgress())

    fun setTestName(name: String) = write({ store.saveTestName(name.trim()) }) {
        _state.update { it.copy(testName = name.trim()) }
    }

    private fun shown(profile: ProgressProfile) =
        if (profile == ProgressProfile.TEST) testProgress else _normalProgress.value

    private fun save(profile: ProgressProfile, progress: AdventureProgress) = write({ store.saveProgress(profile, progress) }) {
        if (profile == ProgressProfile.TEST) testProgress = progress else _normalProgress.value = progress
        // A save to the profile not on show updates its copy but leaves the shown progress alone.
        _state.update { if (it.profile == profile) it.copy(progress = progress) else it }
    }

    /** Writes off the main thread; the state changes only once the write has succeeded. */
    private fun write(block: () -> Unit, done: () -> Unit) {
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            // Any exception from the block, including the store's failed-commit check, lands in
            // onFailure. The state then keeps its old progress and gains an error message.
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onSuccess { done(); _state.update { it.copy(saving = false) } }
                .onFailure { _state.update { it.copy(saving = false, error = "No se pudo guardar el progreso.") } }
        }
    }
}
