/*
 * Reads and writes the activation profile off the main thread through its own AdventureStore and
 * publishes the result as StudentProfileState. Every change (activation, name correction or reset)
 * goes through save(). save() stores first, then updates the state and calls the callback, and
 * does both only on success.
 */
package com.example.rutasonrisafsb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.rutasonrisafsb.domain.StudentProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class StudentProfileState(
    val profile: StudentProfile? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null
)

/** The student's activation, kept on this device. */
class StudentProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val store = AdventureStore(application)
    private val _state = MutableStateFlow(StudentProfileState())
    val state = _state.asStateFlow()

    init { load() }

    /** A failed read keeps loading, with the error shown beside "Reintentar". */
    fun load() {
        // Clearing error here removes the old message as soon as a retry starts.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { store.readProfile() } }
                .onSuccess { profile -> _state.update { it.copy(profile = profile, loading = false) } }
                .onFailure { _state.update { it.copy(error = "No se pudo cargar el perfil del estudiante.") } }
        }
    }

    /**
     * Both fields are trimmed before storing. The timestamp is milliseconds since the epoch at the
     * moment of activation.
     */
    fun activate(name: String, code: String, onSuccess: () -> Unit) =
        save(StudentProfile(name.trim(), code.trim(), System.currentTimeMillis()), onSuccess)

    /** Corrects the name only; the progress is stored apart and stays. */
    fun updateName(name: String, onSaved: () -> Unit) {
        // With no profile loaded, nothing is saved and onSaved never runs.
        _state.value.profile?.let { save(it.copy(studentName = name.trim()), onSaved) }
    }

    /**
     * Saving null removes all three profile keys and leaves the state's profile null.
     */
    fun resetActivation() = save(null) {}

    private fun save(profile: StudentProfile?, onSaved: () -> Unit) {
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { store.saveProfile(profile) } }
                .onSuccess { _state.update { it.copy(profile = profile, saving = false) }; onSaved() }
                .onFailure { _state.update { it.copy(saving = false, error = "No se pudo guardar el perfil.") } }
        }
    }
}
