/*
 * Decides what the student sees at launch and shows the student's profile. AdventureEntry collects
 * the profile and adventure state flows. It shows a spinner while the profile loads, the adventure
 * once canEnterAdventure allows it, and otherwise the activation form or the admin code screen.
 * ActivationScreen checks the name and code locally before passing them to the profile view model,
 * and that model's saving flag disables the form's button. StudentDetailsScreen shows the stored
 * profile and, when not read-only, lets the name be corrected through a save callback.
 * adminMessage is set after a successful admin entry or activation, passed into AdventureApp and
 * cleared through its callback.
 */
package com.example.rutasonrisafsb.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.rutasonrisafsb.domain.AccessCodeValidator
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.StudentNameValidator
import com.example.rutasonrisafsb.domain.canEnterAdventure
import com.example.rutasonrisafsb.navigation.AdventureApp
import java.text.DateFormat
import java.util.Date

@Composable
fun AdventureEntry(model: AdventureViewModel, profiles: StudentProfileViewModel) {
    val profile by profiles.state.collectAsStateWithLifecycle()
    val adventure by model.state.collectAsStateWithLifecycle()
    // Both flags use plain remember, so an open admin screen or a pending message does not survive
    // activity recreation.
    var adminLogin by remember { mutableStateOf(false) }
    var adminMessage by remember { mutableStateOf<String?>(null) }
    if (profile.loading) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator()
            // A load error appears under the spinner only while loading is still true, and
            // Reintentar calls load again.
            profile.error?.let {
                Text(it)
                TextButton(onClick = profiles::load) { Text("Reintentar") }
            }
        }
    } else if (canEnterAdventure(adventure.mode, profile.profile)) {
        // Keyed on Unit, this runs each time the adventure branch enters composition and closes
        // the admin screen. If access is later lost, the activation form shows instead of a stale
        // admin prompt.
        LaunchedEffect(Unit) { adminLogin = false }
        AdventureApp(model, profiles, adminMessage) { adminMessage = null }
    } else Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            if (adminLogin) {
                BackHandler { adminLogin = false }
                // The lambda returns enterAdmin's Boolean unchanged, because also passes it
                // through to AdminAccessScreen. The confirmation message is set only when that
                // result is true.
                AdminAccessScreen({ code ->
                    model.enterAdmin(code).also {
                        if (it) adminMessage = "Modo administrador activado"
                    }
                }) { adminLogin = false }
            } else {
                // The third argument to activate writes a welcome message with the trimmed name.
                // When that callback runs is left to activate.
                ActivationScreen(profile, { name, code ->
                    profiles.activate(name, code) { adminMessage = "¡Bienvenido, ${name.trim()}!" }
                }, { adminLogin = true })
            }
        }
    }
}

@Composable
fun ActivationScreen(
    state: StudentProfileState,
    activate: (String, String) -> Unit,
    admin: () -> Unit
) {
    var name by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Name and code are saveable, but attempted is not. After recreation the typed values stay
    // while their error marks are hidden until the next press.
    var attempted by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("★", style = MaterialTheme.typography.displayMedium,
            color = MaterialTheme.colorScheme.tertiary)
        // The title carries the hidden admin gesture, which is disabled while a save is in
        // progress.
        Text(
            "Bienvenidos a La Ruta de la Sonrisa",
            Modifier.adminAccessGesture(!state.saving, admin),
            style = MaterialTheme.typography.headlineMedium
        )
        Text("Ingresa los datos del estudiante para comenzar la aventura.")
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(),
            label = { Text("Nombre del estudiante") },
            supportingText = {
                Text("Letras, espacios y tildes; máximo 60 caracteres. Los datos se guardan solo en este dispositivo.")
            },
            isError = attempted && !StudentNameValidator.isValid(name))
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Código de acceso") },
            isError = attempted && !AccessCodeValidator.isValid(code))
        // These messages repeat the field error checks, so a field and its message always agree.
        if (attempted && !StudentNameValidator.isValid(name))
            Text("Escribe un nombre válido de hasta 60 caracteres.", Modifier, MaterialTheme.colorScheme.error)
        if (attempted && !AccessCodeValidator.isValid(code))
            Text(
                "Revisa el código de acceso entregado por la Fundación.",
                color = MaterialTheme.colorScheme.error
            )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // attempted is set before validation so that a press with invalid input reveals the
        // errors. activate runs only when both validators pass.
        Button({ attempted = true
            if (StudentNameValidator.isValid(name) && AccessCodeValidator.isValid(code)) activate(name, code) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !state.saving
        ) { Text(if (state.saving) "Guardando…" else "Comenzar aventura") }
    }
}

@Composable
fun StudentDetailsScreen(
    state: StudentProfileState,
    readOnly: Boolean,
    save: (String, () -> Unit) -> Unit,
    progress: AdventureProgress = AdventureProgress()
) {
    var editing by remember { mutableStateOf(false) }
    // draft is seeded from the stored name each time Editar nombre is pressed, so a cancelled edit
    // never carries over.
    var draft by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Datos del estudiante", style = MaterialTheme.typography.headlineSmall)
        val profile = state.profile
        if (profile == null) Text("Este dispositivo todavía no está activado.")
        else {
            Text("Nombre: ${profile.studentName}")
            Text("Código: ${profile.accessCode}")
            Text("Estado: Activado")
            // The start date comes from progress, which defaults to an empty AdventureProgress
            // when the caller passes none.
            Text("Fecha de inicio: ${RouteDates.startLabel(progress)}")
            // In read-only mode the activation timestamp is read as epoch milliseconds and
            // formatted with the default locale's date-time style. Otherwise only the edit
            // controls appear.
            if (readOnly) Text("Fecha de activación: ${DateFormat.getDateTimeInstance().format(Date(profile.activationTimestamp))}")
            else if (!editing) TextButton({ draft = profile.studentName; editing = true }) { Text("Editar nombre") }
            else {
                OutlinedTextField(draft, { draft = it }, label = { Text("Corregir nombre") },
                    supportingText = { Text("El progreso del estudiante se conserva.") },
                    isError = !StudentNameValidator.isValid(draft)
                )
                // save receives the untrimmed draft and a callback that closes the editor. Guardar
                // stays disabled while saving or while the draft is invalid.
                Button({ save(draft) { editing = false } }, enabled = !state.saving &&
                        StudentNameValidator.isValid(draft)) { Text("Guardar") }
                TextButton({ editing = false }, enabled = !state.saving) { Text("Cancelar") }
            }
        }
        // The profile error shows whether or not a profile exists.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
