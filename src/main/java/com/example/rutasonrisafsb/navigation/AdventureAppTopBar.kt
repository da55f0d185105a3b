/*
 * Builds the app's top bar from three parts: a title that carries the hidden admin gesture, a back
 * button shown away from the map, and a settings button that opens a dropdown menu. Route checks
 * read the back stack entry state, so the bar follows navigation as it happens. The menu's open
 * flag lives in menuState: the button sets it, dismissal clears it, and the title gesture and the
 * menu content can clear it too. The name draft, admin dialog and profile states pass through the
 * bar unchanged to the menu content.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.rutasonrisafsb.domain.UserMode
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.StudentProfileState
import com.example.rutasonrisafsb.ui.adminAccessGesture

@Composable
internal fun AdventureAppTopBar(
    nav: NavHostController,
    uiState: State<AdventureUiState>,
    menuState: MutableState<Boolean>,
    entryState: State<NavBackStackEntry?>,
    model: AdventureViewModel,
    go: (String) -> Unit,
    showMessage: (String) -> Unit,
    nameDraftState: MutableState<String>,
    adminDialogState: MutableState<String?>,
    profileState: State<StudentProfileState>,
) {
    // An expandedHeight of 48.dp keeps the bar shorter than the Material default.
    TopAppBar(
        title = { AdventureAppTitle(nav, uiState, menuState) },
        navigationIcon = { AdventureAppNavigationIcon(nav, entryState) },
        actions = {
            val currentRoute = entryState.value?.destination?.route

            if (currentRoute == "map") {
                // This counter appears only on the map route; for example, 12 completed days reads
                // "12/30".
                Text(
                    text = "${uiState.value.progress.completedDays}/30",
                    style = MaterialTheme.typography.labelSmall
                )
            }

            TextButton(onClick = { menuState.value = true }, enabled = entryState.value != null) {
                // Opens the menu. It closes when onDismissRequest clears the flag, and the menu
                // content can also close it through the menuState it receives. Until the NavHost
                // has set its graph (the first load) there is no back stack entry and nowhere to
                // go, so the button stays disabled.
                Text(
                    text = "⚙",
                    style = MaterialTheme.typography.titleMedium
                )
            }

            DropdownMenu(
                expanded = menuState.value,
                onDismissRequest = { menuState.value = false }
            ) {
                AdventureAppMenuContent(
                    nav = nav,
                    model = model,
                    go = go,
                    uiState = uiState,
                    showMessage = showMessage,
                    menuState = menuState,
                    nameDraftState = nameDraftState,
                    adminDialogState = adminDialogState,
                    profileState = profileState
                )
            }
        },
        expandedHeight = 48.dp
    )
}

/** The hidden admin login: in normal mode a long press on the title closes the menu and opens "admin-access". */
@Composable
internal fun AdventureAppTitle(nav: NavHostController, uiState: State<AdventureUiState>, menuState: MutableState<Boolean>) {
    Text("Ruta Sonrisa", Modifier.adminAccessGesture(uiState.value.mode == UserMode.NORMAL) {
        // The menu is closed before navigating, so it does not stay expanded once the route
        // changes.
        menuState.value = false
        // Does nothing before the NavHost has set its graph.
        if (nav.currentBackStackEntry != null) nav.navigate("admin-access") { launchSingleTop = true }
    })
}

@Composable
internal fun AdventureAppNavigationIcon(nav: NavHostController, entryState: State<NavBackStackEntry?>) {
    // The back button is hidden only on the map. It also shows before the first entry exists,
    // because a null route does not equal "map".
    if (entryState.value?.destination?.route != "map") {
        TextButton(onClick = { nav.popBackStack() }) { Text("Atrás") }
    }
}

@Composable
internal fun ColumnScope.AdventureAppMenuContent(
    nav: NavHostController,
    model: AdventureViewModel,
    go: (String) -> Unit,
    uiState: State<AdventureUiState>,
    showMessage: (String) -> Unit,
    menuState: MutableState<Boolean>,
    nameDraftState: MutableState<String>,
    adminDialogState: MutableState<String?>,
    profileState: State<StudentProfileState>,
) {
    // AdventureDropdownMenuContent returns something that is invoked with this ColumnScope
    // receiver, so its items are laid out inside the dropdown's column.
    AdventureDropdownMenuContent(
        nav, model, go, uiState, showMessage, menuState, nameDraftState, adminDialogState, profileState
    )(this)
}
