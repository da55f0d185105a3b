/*
 * Renders the message bar, preferring a temporary message over the normal one.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.example.rutasonrisafsb.ui.AdventureMessage
import com.example.rutasonrisafsb.ui.AdventureMessageBar

@Composable
internal fun AdventureAppMessageBarContent(
    normalMessage: AdventureMessage,
    temporaryMessageState: State<AdventureMessage?>
) {
    // Once the temporary state returns to null, the normal message shows again.
    AdventureMessageBar(
        message = temporaryMessageState.value ?: normalMessage
    )
}
