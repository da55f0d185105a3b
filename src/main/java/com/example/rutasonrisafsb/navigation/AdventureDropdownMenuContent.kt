/*
 * Builds the items of the app's dropdown menu from the current adventure and student profile
 * state. Plain items close the menu by setting the shared menu flag to false and move through the
 * NavHostController. In admin mode, extra test items either jump by way of the go callback or open
 * a dialog by writing a key ("name", "copy", "reset", "activation") into adminDialog. Each item
 * reads state values while composing, so visibility and enabled flags follow loading and saving
 * changes on the next recomposition.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.rutasonrisafsb.domain.Adventure
import com.example.rutasonrisafsb.domain.UserMode
import com.example.rutasonrisafsb.domain.World
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.StudentProfileState

/**
 * Holds no state of its own: it reads the two State holders and writes only to menu, nameDraft and
 * adminDialog, plus the navigation and message callbacks.
 */
internal class AdventureDropdownMenuContent(
    private val nav: NavHostController,
    private val model: AdventureViewModel,
    private val go: (String) -> Unit,
    private val state: State<AdventureUiState>,
    private val showMessage: (String) -> Unit,
    private val menu: MutableState<Boolean>,
    private val nameDraft: MutableState<String>,
    private val adminDialog: MutableState<String?>,
    private val profileState: State<StudentProfileState>,
) {

    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(mapItemText, {
            menu.value = false
            // Pops back to the existing "map" entry and keeps it (inclusive is false) instead of
            // pushing a new copy, so the back stack above the map is dropped.
            nav.popBackStack("map", false)
        })
        DropdownMenuItem(donationsItemText, {
            menu.value = false
            // launchSingleTop keeps a second copy of the destination off the stack when it is
            // already on top.
            nav.navigate("donations") { launchSingleTop = true }
        })
        DropdownMenuItem(studentItemText(state), {
            menu.value = false
            nav.navigate("student") { launchSingleTop = true }
        })
        // The diploma item needs both normal mode and the policy's approval for the current
        // progress; admins use the separate "Ver diploma" item below instead.
        if (state.value.mode == UserMode.NORMAL && model.policy.isDiplomaAvailable(state.value.progress, state.value.mode)) {
            DropdownMenuItem(diplomaItemText, {
                menu.value = false
                nav.navigate("diploma") { launchSingleTop = true }
            })
        }
        if (state.value.mode == UserMode.ADMIN) {
            HorizontalDivider()
            Text("HERRAMIENTAS DE PRUEBA", Modifier.padding(12.dp), style = MaterialTheme.typography.labelSmall)
            DropdownMenuItem(generalMapItemText, {
                // Admin shortcuts leave menu.value untouched here, so any closing of the menu
                // depends on go.
                go("map")
            })
            // Adds one item per world, each routed as "world/" followed by that world's id.
            Adventure.worlds.forEach { world ->
                DropdownMenuItem(worldItemText(world), {
                    go("world/${world.id}")
                })
            }
            DropdownMenuItem(dayThirtyItemText, {
                go("day/30")
            })
            DropdownMenuItem(viewDiplomaItemText, {
                go("diploma")
            })
            // These three items are disabled while the adventure state is loading or saving.
            DropdownMenuItem(testNameItemText, {
                menu.value = false
                // Seeds the draft with the stored test name before the dialog opens, so editing
                // starts from the current value.
                nameDraft.value = state.value.testName
                adminDialog.value = "name"
            }, enabled = !(state.value.loading || state.value.saving))
            DropdownMenuItem(copyProgressItemText, {
                menu.value = false
                adminDialog.value = "copy"
            }, enabled = !(state.value.loading || state.value.saving))
            DropdownMenuItem(resetTestProgressItemText, {
                menu.value = false
                adminDialog.value = "reset"
            }, enabled = !(state.value.loading || state.value.saving))
            // Enabled only when a profile is loaded and the profile is not being saved.
            DropdownMenuItem(resetActivationItemText, {
                menu.value = false
                adminDialog.value = "activation"
            }, enabled = !(profileState.value.saving || profileState.value.profile == null))
            DropdownMenuItem(exitAdminItemText, {
                // Only a true result from exitAdmin clears the dialog, returns to the map and
                // shows the message; on false nothing changes.
                if (model.exitAdmin()) {
                    adminDialog.value = null
                    go("map")
                    showMessage("Modo administrador desactivado")
                }
            }, enabled = !(state.value.saving || profileState.value.saving))
        }
    }
}

private val mapItemText: @Composable () -> Unit = { Text("Mapa") }
private val donationsItemText: @Composable () -> Unit = { Text("Donaciones") }
private val diplomaItemText: @Composable () -> Unit = { Text("Diploma") }
private val generalMapItemText: @Composable () -> Unit = { Text("Mapa general") }
private val dayThirtyItemText: @Composable () -> Unit = { Text("Ir al día 30") }
private val viewDiplomaItemText: @Composable () -> Unit = { Text("Ver diploma") }
private val testNameItemText: @Composable () -> Unit = { Text("Nombre de prueba") }
private val copyProgressItemText: @Composable () -> Unit = { Text("Copiar progreso a pruebas") }
private val resetTestProgressItemText: @Composable () -> Unit = { Text("Reiniciar progreso de prueba") }
private val resetActivationItemText: @Composable () -> Unit = { Text("Reiniciar activación") }
private val exitAdminItemText: @Composable () -> Unit = { Text("Salir del modo administrador") }

/** The student entry: view it in normal mode, edit it in admin mode. */
private fun studentItemText(state: State<AdventureUiState>): @Composable () -> Unit =
    { Text(if (state.value.mode == UserMode.ADMIN) "Editar estudiante" else "Estudiante") }

/**
 * The label is built from the world's name, so it changes whenever the name does.
 */
private fun worldItemText(world: World): @Composable () -> Unit = { Text("Ir a ${world.name}") }
