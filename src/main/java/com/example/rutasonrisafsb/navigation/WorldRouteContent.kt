/*
 * Renders the map of one world, picked from Adventure.worlds by the "id" argument of the
 * back-stack entry. If the world exists and the view model's policy allows it for the current
 * progress and mode, WorldMapScreen receives the world, the UI state, the policy and two
 * remembered click callbacks, and MessageBarContent fills its message slot. Otherwise LockedScreen
 * is shown. A click on a locked day shows a message through the message controller, and a click on
 * an open day pushes that day's route on the shared NavHostController.
 */
package com.example.rutasonrisafsb.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.rutasonrisafsb.domain.Adventure
import com.example.rutasonrisafsb.ui.AdventureMessage
import com.example.rutasonrisafsb.ui.AdventureMessageController
import com.example.rutasonrisafsb.ui.AdventureMessages
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.LockedScreen
import com.example.rutasonrisafsb.ui.WorldMapScreen

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

internal class WorldRouteContent(
    private val model: AdventureViewModel,
    private val messages: AdventureMessageController,
    private val nav: NavHostController,
    private val state: State<AdventureUiState>,
    private val normalMessage: AdventureMessage,
    private val temporaryMessage: State<AdventureMessage?>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C:AdventureApp.kt#w74mar")
        if (isTraceInProgress()) {
            traceEventStart(
                892001159,
                changed,
                -1,
                "com.example.rutasonrisafsb.navigation.AdventureApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdventureApp.kt:136)"
            )
        }
        // worldId is null when the entry carries no arguments. A null id matches no world, so
        // firstOrNull yields null and the locked screen is shown. An id with no matching world,
        // such as 3 when no world has id 3, ends the same way.
        val worldId = entry.arguments?.getInt("id")
        val world = Adventure.worlds.firstOrNull { it.id == worldId }
        // Worlds the policy doesn't allow render LockedScreen instead of WorldMapScreen.
        if (world != null && model.policy.isWorldAvailable(world, state.value.progress, state.value.mode)) {
            val uiState = state.value
            val policy = model.policy
            composer.startReplaceGroup(457742685)
            sourceInformation(composer, "138@10349L46,138@10397L27,138@10426L110,138@10306L230")
            composer.startReplaceGroup(457743877)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            val messagesChanged = composer.changedInstance(messages)
            val rememberedLockedDay = composer.rememberedValue()
            // This callback is rebuilt only when the messages controller instance changes or
            // nothing is stored yet. It ignores the String the map passes, so every locked day
            // shows the same AdventureMessages.lockedDay message.
            val onLockedDay = if (messagesChanged || rememberedLockedDay == Composer.Empty) {
                val value = { _: String ->
                    messages.show(AdventureMessages.lockedDay)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedLockedDay
            } as Function1<String, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(457745394)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            val navChanged = composer.changedInstance(nav)
            val rememberedDayClick = composer.rememberedValue()
            // Pushes "day/N" on top of this world's entry, so Back from the day returns to this
            // map; for day = 5 the route is "day/5". The lambda is kept across recompositions
            // until nav is a different instance.
            val onDayClick = if (navChanged || rememberedDayClick == Composer.Empty) {
                val value = { day: Int ->
                    nav.navigate("day/${day}")
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedDayClick
            } as Function1<Int, Unit>
            composer.endReplaceGroup()
            // This is the same message slot as on the day screen: the temporary message takes
            // precedence while it is non-null.
            val messageBar = rememberComposableLambda(
                804369386,
                true,
                MessageBarContent(normalMessage, temporaryMessage),
                composer,
                54
            ) as Function2<Composer?, Int, Unit>
            WorldMapScreen(
                world = world,
                state = uiState,
                policy = policy,
                onLockedDayClick = onLockedDay,
                onDayClick = onDayClick,
                messageBar = messageBar,
                composer = composer,
                changed = 0x30000
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(457750661)
            sourceInformation(composer, "141@10562L14")
            LockedScreen(composer, 0)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
