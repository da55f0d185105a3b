/*
 * AdventureApp collects the state flows of both view models and tracks the current back stack
 * entry. From the route's day or world argument it derives a fallback message. It watches the open
 * day's completion count so it can post mission and new-world messages through an
 * AdventureMessageController, and it shows entry and action messages in a snackbar. A Scaffold
 * wraps the top bar and a NavHost that starts at "map". The top bar and route contents receive the
 * same State holders, so they read and write the shared menu, dialog and name-draft state, while
 * the dialogs here call view model actions.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.rutasonrisafsb.domain.Adventure
import com.example.rutasonrisafsb.domain.UserMode
import com.example.rutasonrisafsb.ui.AdminAccessScreen
import com.example.rutasonrisafsb.ui.AdventureMessageController
import com.example.rutasonrisafsb.ui.AdventureMessages
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.DonationsScreen
import com.example.rutasonrisafsb.ui.StudentProfileViewModel
import com.example.rutasonrisafsb.ui.StudentScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Main navigation shell. */
@Composable
fun AdventureApp(
    model: AdventureViewModel,
    profiles: StudentProfileViewModel,
    entryMessage: String? = null,
    clearEntryMessage: () -> Unit = {}
) {
    // The State object is kept, not only its delegated value, because the top bar and the route
    // contents receive it and read it themselves.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    val realProgress by model.normalProgress.collectAsStateWithLifecycle()
    val profileStateState = profiles.state.collectAsStateWithLifecycle()
    val profileState by profileStateState
    val nav = rememberNavController()
    val entryState = nav.currentBackStackEntryAsState()
    val entry by entryState
    // The menu flag, dialog key and name draft are held as MutableState objects so the top bar can
    // change them. adminDialog is null when no dialog is open, and otherwise one of "activation",
    // "copy", "name" or "reset".
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    val adminDialogState = remember { mutableStateOf<String?>(null) }
    var adminDialog by adminDialogState
    val nameDraftState = remember { mutableStateOf("") }
    var nameDraft by nameDraftState
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The controller is created once per composition and bound to the composition's coroutine
    // scope, so its timed messages stop when this composable leaves.
    val messages = remember { AdventureMessageController(scope) }
    val temporaryMessageState = messages.temporary.collectAsStateWithLifecycle()
    val route = entry?.destination?.route
    // On routes without a "number" argument getInt yields 0, which the range filter turns into
    // null. An out-of-range value such as 45 is also dropped, so the journey message is used
    // instead.
    val routeDay = entry?.arguments?.getInt("number")?.takeIf { it in 1..30 }
    val routeWorldId = entry?.arguments?.getInt("id")
    // Day shown in the journey message: the open day, the first day of the open world, or the first unfinished day
    val journeyDay = routeDay
        ?: Adventure.worlds.firstOrNull { it.id == routeWorldId }?.days?.first
        ?: (1..30).firstOrNull { state.progress.day(it).count < 3 }
        ?: 30
    // Only an open day with a valid number gets the daily message for its count; every other route
    // gets the journey message for journeyDay.
    val fallbackMessage = when {
        route == "day/{number}" && routeDay != null -> AdventureMessages.daily(state.progress.day(routeDay).count)
        else -> AdventureMessages.journey(journeyDay)
    }
    val profile = state.profile
    val dailyCount = routeDay?.let { state.progress.day(it).count }
    // The baseline resets whenever route, day or profile changes, so opening a day that is already
    // complete never counts as completing it.
    var previousCount by remember(route, routeDay, profile) { mutableStateOf(dailyCount) }
    // A route or profile change drops any temporary message that belongs to the previous screen.
    LaunchedEffect(route, profile) { messages.clear() }
    // The effect reruns on every progress or saving change, but it skips while saving so the
    // transition is judged on settled progress.
    LaunchedEffect(routeDay, state.progress, state.saving) {
        if (route == "day/{number}" && routeDay != null && !state.saving) {
            val count = state.progress.day(routeDay).count
            val before = previousCount
            previousCount = count
            // For example, a previous count of 2 and a new count of 3 with no error shows the
            // mission message. A day opened at 3 has a previous count of 3, so nothing is shown.
            if (before != null && before < 3 && count == 3 && state.error == null) {
                messages.show(AdventureMessages.mission(routeDay))
                // After day 7, 14 or 21 is completed, the new-world message appears three seconds
                // later, but only if the policy makes day 8, 15 or 22 available in normal mode. A
                // key change restarts the effect and cancels the pending delay.
                if (routeDay in listOf(7, 14, 21) && model.policy.isDayAvailable(routeDay + 1, state.progress, UserMode.NORMAL)) {
                    delay(3_000)
                    messages.show(AdventureMessages.newWorld)
                }
            }
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so the caller's message is cleared
    // only after it has been shown.
    LaunchedEffect(entryMessage) { entryMessage?.let { snackbar.showSnackbar(it); clearEntryMessage() } }
    // Launching in the remembered scope lets plain click callbacks show snackbar text.
    val show: (String) -> Unit = { text -> scope.launch { snackbar.showSnackbar(text) } }
    // Popping back to "map" while keeping it means every destination opens directly above the map.
    // launchSingleTop stops a repeated tap from stacking a duplicate copy.
    val go: (String) -> Unit = { destination ->
        menu = false
        nav.popBackStack("map", inclusive = false)
        if (destination != "map") nav.navigate(destination) { launchSingleTop = true }
    }
    // The activation reset goes through the profile view model, so its button depends on the
    // profile's saving flag and not on the adventure state.
    if (state.mode == UserMode.ADMIN && adminDialog == "activation") AlertDialog(
        { adminDialog = null },
        confirmButton = { TextButton(onClick = { profiles.resetActivation(); adminDialog = null }, enabled = !profileState.saving) { Text("Activar") } },
        dismissButton = { TextButton(onClick = { adminDialog = null }) { Text("Cancelar") } },
        title = { Text("Reiniciar activación") },
        text = { Text("El dispositivo deberá activarse de nuevo.") }
    )
    // These dialogs cannot be dismissed by tapping outside while saving. Confirming closes the
    // dialog right away, without waiting for the started action to finish.
    adminDialog?.let { dialog ->
        if (state.mode == UserMode.ADMIN && dialog != "activation") AlertDialog(
            onDismissRequest = { if (!state.saving) adminDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    when (dialog) {
                        "copy" -> model.copyNormalToTest()
                        "name" -> model.setTestName(nameDraft)
                        "reset" -> model.resetForTesting()
                    }
                    adminDialog = null
                }, enabled = !state.loading && !state.saving) {
                    // Any key other than "name" or "copy" falls through to the reset label, title
                    // and text.
                    Text(
                        when (dialog) {
                            "name" -> "Guardar"
                            "copy" -> "Copiar"
                            else -> "Reiniciar"
                        }
                    )
                }
            },
            dismissButton = { TextButton(onClick = { adminDialog = null }) { Text("Cancelar") } },
            title = {
                Text(
                    if (dialog == "name") "Nombre de prueba para diploma"
                    else if (dialog == "copy") "\u00bfCopiar el progreso actual al entorno de pruebas?"
                    else "Reiniciar progreso de prueba"
                )
            },
            text = {
                if (dialog == "name") {
                    // Edits go into the shared name draft, which the "name" confirm passes to
                    // setTestName.
                    OutlinedTextField(value = nameDraft, onValueChange = { nameDraft = it }, label = { Text("Nombre") })
                } else {
                    Text(if (dialog == "copy") "Se reemplazará el progreso de prueba. El progreso real no se modificará." else "Esto borrará únicamente el progreso de prueba. El progreso real no se modificará.")
                }
            }
        )
    }
    Scaffold(
        topBar = {
            AdventureAppTopBar(
                nav, uiState, menuState, entryState, model, go, show, nameDraftState, adminDialogState, profileStateState
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Profile errors and adventure errors are shown separately, and only the adventure
            // error offers a retry.
            profileState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                // The error is cleared before the reload starts, so a new failure replaces it
                // rather than sitting alongside it.
                TextButton(onClick = { model.dismissError(); model.load() }) { Text("Reintentar") }
            }
            // While loading, only the spinner shows and no destination is composed.
            if (state.loading) {
                CircularProgressIndicator()
            } else {
                NavHost(
                    navController = nav,
                    startDestination = "map",
                    modifier = Modifier.weight(1f)
                ) {
                    composable("map") {
                        AdventureAppScreen(model, nav, messages, uiState, fallbackMessage, temporaryMessageState)
                    }
                    composable("world/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                        // WorldRouteContent returns a content function, which is invoked directly
                        // with this scope, the back stack entry and the current composer.
                        WorldRouteContent(model, messages, nav, uiState, fallbackMessage, temporaryMessageState)(this, it, currentComposer, 0)
                    }
                    composable("day/{number}", arguments = listOf(navArgument("number") { type = NavType.IntType })) {
                        DayRouteContent(model, nav, uiState, fallbackMessage, temporaryMessageState)(this, it, currentComposer, 0)
                    }
                    composable("diploma") {
                        DiplomaRouteContent(model, uiState, profileStateState)(this, it, currentComposer, 0)
                    }
                    // Finishing admin access uses go, which clears everything above the map, while
                    // back only pops this one screen.
                    composable("admin-access") {
                        AdminAccessScreen(
                            model = model,
                            onMessage = show,
                            onDone = { go("map") },
                            onBack = { nav.popBackStack() }
                        )
                    }
                    composable("donations") {
                        DonationsScreen()
                    }
                    // The student screen gets the normal-mode progress alongside the full state,
                    // so it can show real progress even while the adventure state reflects another
                    // mode.
                    composable("student") {
                        StudentScreen(
                            profiles = profiles,
                            profileState = profileState,
                            state = state,
                            realProgress = realProgress
                        )
                    }
                }
            }
        }
    }
}
