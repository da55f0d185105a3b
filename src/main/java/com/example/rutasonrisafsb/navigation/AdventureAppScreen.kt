/*
 * Builds the map screen by handing the current UI state and the view model's policy to
 * GeneralMapScreen. A world tap becomes navigation to that world's route, and a locked-world tap
 * shows a temporary message. The message bar goes into the screen's content slot.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.example.rutasonrisafsb.ui.AdventureMessage
import com.example.rutasonrisafsb.ui.AdventureMessageBar
import com.example.rutasonrisafsb.ui.AdventureMessageController
import com.example.rutasonrisafsb.ui.AdventureMessages
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.GeneralMapScreen

@Composable
internal fun AdventureAppScreen(
    model: AdventureViewModel,
    nav: NavHostController,
    messages: AdventureMessageController,
    uiState: State<AdventureUiState>,
    normalMessage: AdventureMessage,
    temporaryMessageState: State<AdventureMessage?>
) {
    val state = uiState.value
    val policy = model.policy

    // The callbacks are remembered per nav and per messages, so they keep their identity across
    // recompositions until those objects change; tapping the world with id 3 navigates to
    // "world/3".
    GeneralMapScreen(
        state = state,
        policy = policy,
        onWorldClick = remember(nav) {
            { worldId: Int -> nav.navigate("world/$worldId") }
        },
        onLockedWorldClick = remember(messages) {
            { _: String -> messages.show(AdventureMessages.lockedWorld) }
        },
        content = {
            AdventureMessageBar(
                message = temporaryMessageState.value ?: normalMessage
            )
        }
    )
}
