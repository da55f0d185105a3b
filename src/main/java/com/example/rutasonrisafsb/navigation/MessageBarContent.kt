/*
 * Draws the message bar used as the message slot of the day and world screens: the temporary
 * message while one is set, and the normal message otherwise.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.rutasonrisafsb.ui.AdventureMessage
import com.example.rutasonrisafsb.ui.AdventureMessageBar

import kotlin.jvm.functions.Function2

internal class MessageBarContent(
    private val normalMessage: AdventureMessage,
    private val temporaryMessage: State<AdventureMessage?>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C154@11519L54:AdventureApp.kt#w74mar")
        // Skips drawing when the low two bits of changed equal 2 and the composer allows skipping,
        // which leaves the previous bar in place.
        if ((changed and 0x3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1477337538,
                    changed,
                    -1,
                    "com.example.rutasonrisafsb.navigation.AdventureApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdventureApp.kt:154)"
                )
            }
            // Reading temporaryMessage.value here makes the bar recompose when that state changes.
            // A null value falls back to normalMessage.
            AdventureMessageBar(temporaryMessage.value ?: normalMessage, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
