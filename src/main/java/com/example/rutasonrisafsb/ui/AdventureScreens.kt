/*
 * Draws every route screen from plain state and callbacks. Each screen asks AdventurePolicy
 * whether a world or day is open; locked ones show a padlock and call a locked handler instead.
 * Screen gives them all the same scrolling column with a picture on top. The world, day, diploma
 * and locked screens take a Composer and changed flags and run their composable body through
 * compose(), while the others are ordinary composables. No screen changes state itself: ticks,
 * admin login and name changes go out through callbacks.
 */
package com.example.rutasonrisafsb.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.rutasonrisafsb.R
import com.example.rutasonrisafsb.domain.Adventure
import com.example.rutasonrisafsb.domain.AdventurePolicy
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.DayProgress
import com.example.rutasonrisafsb.domain.UserMode
import com.example.rutasonrisafsb.domain.World
import java.time.format.DateTimeFormatter
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Indexed by world id minus one, so ids 1..4 pick these four pictures in order. This list must
 * stay as long as Adventure.worlds.
 */
private val worldImages = listOf(R.drawable.mundo_1, R.drawable.mundo_2, R.drawable.mundo_3, R.drawable.mundo_4)

@Composable
private fun Screen(image: Int, description: String, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the padding scrolls with the content and long lists stay
    // reachable.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(image), description, Modifier.size(96.dp))
        content()
    }
}

@Composable
fun GeneralMapScreen(
    state: AdventureUiState,
    policy: AdventurePolicy,
    onWorldClick: (Int) -> Unit,
    onLockedWorldClick: (String) -> Unit,
    content: @Composable () -> Unit
) = Column {
    // The caller's content, such as a message bar, sits above the map and outside its scrolling
    // column.
    content()
    Screen(R.drawable.mapa_general, "Mapa general") {
        Adventure.worlds.forEach { world ->
            if (policy.isWorldAvailable(world, state.progress, state.mode)) {
                // An open world reports its id. A locked one reports its name instead, so the
                // caller can word a message.
                Button({ onWorldClick(world.id) }, Modifier.fillMaxWidth()) { Text(world.name) }
            } else {
                OutlinedButton({ onLockedWorldClick(world.name) }, Modifier.fillMaxWidth()) { Text("${world.name} 🔒") }
            }
        }
    }
}

/**
 * messageBar is called with the current composer and zero changed flags, so it is drawn above the
 * day list on every run.
 */
fun WorldMapScreen(
    world: World,
    state: AdventureUiState,
    policy: AdventurePolicy,
    onLockedDayClick: Function1<String, Unit>,
    onDayClick: Function1<Int, Unit>,
    messageBar: Function2<Composer?, Int, Unit>,
    composer: Composer,
    changed: Int
) = compose(composer, changed) {
    Column {
        messageBar(currentComposer, 0)
        Screen(worldImages[world.id - 1], world.name) {
            Text(world.name, style = MaterialTheme.typography.titleLarge)
            world.days.forEach { day ->
                val label = "Día $day"
                // Openness is checked before completeness, so a completed day that is locked still
                // shows only the padlock.
                if (policy.isDayAvailable(day, state.progress, state.mode)) {
                    Button({ onDayClick(day) }, Modifier.fillMaxWidth()) {
                        Text(if (state.progress.day(day).complete) "$label ✓" else label)
                    }
                } else {
                    OutlinedButton({ onLockedDayClick(label) }, Modifier.fillMaxWidth()) { Text("$label 🔒") }
                }
            }
        }
    }
}

/**
 * progress holds only this day's ticks; the day number drives the title and the next-day or
 * diploma button.
 */
fun DailyBrushingScreen(
    day: Int,
    progress: DayProgress,
    saveEnabled: Boolean,
    onToggle: Function2<BrushingTime, Boolean, Unit>,
    onBackToMap: Function0<Unit>,
    onDiploma: Function0<Unit>,
    onNextDay: Function1<Int, Unit>,
    messageBar: Function2<Composer?, Int, Unit>,
    composer: Composer,
    changed: Int,
    changed1: Int
) = compose(composer, changed) {
    Column {
        messageBar(currentComposer, 0)
        Screen(R.drawable.cepillado_diario, "Cepillado diario") {
            Text("Día $day", style = MaterialTheme.typography.headlineSmall)
            BrushingTime.entries.forEach { time ->
                val checked = time in progress.brushed
                // The whole row is toggleable, so a tap anywhere flips the tick. The Checkbox has
                // no handler and only mirrors the state. Setting saveEnabled to false disables
                // both.
                Row(
                    Modifier.fillMaxWidth().toggleable(checked, saveEnabled, Role.Checkbox) { onToggle(time, it) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked, null, enabled = saveEnabled)
                    Text(time.label)
                }
            }
            // The 3 matches the three BrushingTime values, the count that makes a day complete.
            Text("${progress.count}/3 cepillados")
            if (progress.complete) {
                // This button appears only once the day is complete. Days 1 to 29 lead to the next
                // day, which the policy may still keep locked; day 30 leads to the diploma.
                if (day < 30) Button({ onNextDay(day + 1) }) { Text("Siguiente día") }
                else Button({ onDiploma() }) { Text("Ver mi diploma") }
            }
            TextButton({ onBackToMap() }) { Text("Volver al mapa") }
        }
    }
}

fun DiplomaScreen(
    studentName: String,
    studentCode: String,
    progress: AdventureProgress,
    composer: Composer,
    changed: Int,
    changed1: Int
) = compose(composer, changed) {
    Screen(R.drawable.diploma_guardian_dorado, "Diploma") {
        Text("Diploma Guardián de la Sonrisa", style = MaterialTheme.typography.headlineSmall)
        Text("Otorgado a $studentName")
        Text("Código: $studentCode")
        // completedDays counts day entries with all three ticks, so 30/30 means every day is
        // complete.
        Text("Días completados: ${progress.completedDays}/30")
    }
}

fun LockedScreen(composer: Composer, changed: Int) = compose(composer, changed) {
    Screen(R.drawable.brillit_bloqueado, "Bloqueado") {
        Text("Esta parte de la ruta todavía está bloqueada.")
    }
}

/** The admin code form; a false answer from onSubmit shows "Código incorrecto". */
@Composable
fun AdminAccessScreen(onSubmit: (String) -> Boolean, onBack: () -> Unit) {
    // Both values survive recomposition but not leaving the screen. refused stays true until the
    // next submit, even while the code is being edited.
    var code by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Acceso de administrador", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Código de administrador") }, isError = refused)
        if (refused) Text("Código incorrecto", color = MaterialTheme.colorScheme.error)
        // The result of onSubmit sets the error flag directly: a correct code clears it and a
        // wrong one sets it.
        Button({ refused = !onSubmit(code) }) { Text("Entrar") }
        TextButton(onBack) { Text("Volver") }
    }
}

/**
 * Wires the form to the view model. enterAdmin's result goes back to the form, and only a success
 * announces the switch and calls onDone.
 */
@Composable
fun AdminAccessScreen(model: AdventureViewModel, onMessage: (String) -> Unit, onDone: () -> Unit, onBack: () -> Unit) =
    AdminAccessScreen({ code ->
        model.enterAdmin(code).also {
            if (it) {
                onMessage("Modo administrador activado")
                onDone()
            }
        }
    }, onBack)

@Composable
fun DonationsScreen() = Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Text("Donaciones", style = MaterialTheme.typography.headlineSmall)
    Text("Con tu aporte, la Fundación lleva cepillos, pasta dental y educación en salud oral a más niños y niñas.")
    Text("Pregunta en la Fundación cómo apoyar su trabajo.")
}

/** Read-only in normal mode; admin mode may correct the name. */
@Composable
fun StudentScreen(
    profiles: StudentProfileViewModel,
    profileState: StudentProfileState,
    state: AdventureUiState,
    realProgress: AdventureProgress
) = StudentDetailsScreen(profileState, state.mode == UserMode.NORMAL, profiles::updateName, realProgress)

/** A long press calls onTrigger, only while enabled. */
fun Modifier.adminAccessGesture(enabled: Boolean, onTrigger: () -> Unit) =
    if (enabled) pointerInput(onTrigger) { detectTapGestures(onLongPress = { onTrigger() }) } else this

/**
 * Formats the route's start date for display, or returns a fixed "not started" label while no tick
 * has set it.
 */
object RouteDates {
    /**
     * The pattern gives a zero-padded day and month and a four-digit year, separated by slashes.
     */
    fun startLabel(progress: AdventureProgress): String =
        progress.startDate?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "Sin iniciar"
}
