/*
 * Renders the screen for one brushing day, chosen by the "number" argument of the back-stack
 * entry. When the view model's policy allows that day for the current progress and mode, it builds
 * four callbacks and passes them, with the day's progress, to DailyBrushingScreen; otherwise it
 * shows LockedScreen. Each callback is kept in the composer's remembered slots and is rebuilt only
 * when an object it captures changes. Toggles go to the view model, and the other callbacks move
 * through the shared NavHostController. The message slot is filled by MessageBarContent.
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
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.ui.AdventureMessage
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.DailyBrushingScreen
import com.example.rutasonrisafsb.ui.LockedScreen

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

/**
 * Keeps the view model, navigator, UI state and both messages from creation, but reads state.value
 * again on every invoke, so the content follows later state changes.
 */
internal class DayRouteContent(
    private val model: AdventureViewModel,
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
                -1311436600,
                changed,
                -1,
                "com.example.rutasonrisafsb.navigation.AdventureApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdventureApp.kt:144)"
            )
        }
        // A missing arguments bundle gives day 0. Bundle.getInt also returns 0 for a missing key,
        // so both cases reach the policy check as day 0.
        val day = entry.arguments?.getInt("number") ?: 0
        // Days the policy doesn't allow render LockedScreen.
        if (model.policy.isDayAvailable(day, state.value.progress, state.value.mode)) {
            // Each branch opens its own replace group, so the available and locked layouts never
            // share remembered slots when availability flips.
            composer.startReplaceGroup(1305707807)
            sourceInformation(
                composer,
                "147@11024L58,148@11112L22,148@11136L27,149@11193L313,154@11517L58,146@10908L668"
            )
            val progress = state.value.progress.day(day)
            // Saving is enabled only while no save is running and no error is held. For example,
            // saving = false with error = null gives true, and any non-null error gives false.
            val enabled = !state.value.saving && state.value.error == null
            composer.startReplaceGroup(457765489)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            // The toggle is rebuilt when the view model instance or the day differs from the last
            // composition, or when nothing is stored yet. Otherwise the stored lambda is reused,
            // so DailyBrushingScreen receives the same instance across recompositions.
            val toggleChanged = composer.changedInstance(model) or composer.changed(day)
            val rememberedToggle = composer.rememberedValue()
            val onToggle = if (toggleChanged || rememberedToggle == Composer.Empty) {
                val value = { time: BrushingTime, checked: Boolean ->
                    model.setBrushing(day, time, checked)
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedToggle
            } as Function2<BrushingTime, Boolean, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(457768269)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            // This callback depends only on nav, so it survives day changes. The Boolean from
            // popBackStack is dropped, so the lambda returns Unit.
            val backChanged = composer.changedInstance(nav)
            val rememberedBack = composer.rememberedValue()
            val onBackToMap = if (backChanged || rememberedBack == Composer.Empty) {
                val value = {
                    nav.popBackStack()
                    Unit
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedBack
            } as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(457769042)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            val diplomaChanged = composer.changedInstance(nav)
            val rememberedDiploma = composer.rememberedValue()
            val onDiploma = if (diplomaChanged || rememberedDiploma == Composer.Empty) {
                val value = {
                    nav.navigate("diploma")
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedDiploma
            } as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(457771152)
            sourceInformation(composer, "CC(remember):AdventureApp.kt#9igjgp")
            val nextChanged = composer.changedInstance(nav)
            val rememberedNext = composer.rememberedValue()
            val onNextDay = if (nextChanged || rememberedNext == Composer.Empty) {
                // Finds the world whose days contain next; first throws NoSuchElementException
                // when no world does. It then pops everything above "map" while keeping map
                // itself, and pushes the world and then the day. For example, next = 8 in the
                // world with id 2 leaves the stack as map, world/2, day/8, so Back returns to that
                // world's map and then to the overall map.
                val value = { next: Int ->
                    val nextWorld = Adventure.worlds.first { next in it.days }
                    nav.popBackStack("map", inclusive = false)
                    nav.navigate("world/${nextWorld.id}")
                    nav.navigate("day/${next}")
                }
                composer.updateRememberedValue(value)
                value
            } else {
                rememberedNext
            } as Function1<Int, Unit>
            composer.endReplaceGroup()
            DailyBrushingScreen(
                day = day,
                progress = progress,
                saveEnabled = enabled,
                onToggle = onToggle,
                onBackToMap = onBackToMap,
                onDiploma = onDiploma,
                onNextDay = onNextDay,
                messageBar = rememberComposableLambda(
                    -1477337538,
                    true,
                    MessageBarContent(normalMessage, temporaryMessage),
                    composer,
                    54
                ) as Function2<Composer?, Int, Unit>,
                composer = composer,
                changed = 0xC00000,
                changed1 = 0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(457784005)
            sourceInformation(composer, "155@11604L14")
            LockedScreen(composer, 0)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
