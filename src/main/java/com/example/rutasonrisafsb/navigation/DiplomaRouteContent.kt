/*
 * Shows the diploma when the view model's policy allows it for the present progress and mode, and
 * LockedScreen otherwise. The student's name and code come from diplomaIdentity, which is fed the
 * mode, the profile and the test name. DiplomaScreen receives the full progress alongside them.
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

import com.example.rutasonrisafsb.domain.diplomaIdentity
import com.example.rutasonrisafsb.ui.AdventureUiState
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.DiplomaScreen
import com.example.rutasonrisafsb.ui.LockedScreen
import com.example.rutasonrisafsb.ui.StudentProfileState

import kotlin.jvm.functions.Function4

/**
 * All three State values are read inside invoke, so a change to progress, mode, test name or
 * profile makes this content compose again with the new values.
 */
internal class DiplomaRouteContent(
    private val model: AdventureViewModel,
    private val state: State<AdventureUiState>,
    private val profileState: State<StudentProfileState>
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
                780092937,
                changed,
                -1,
                "com.example.rutasonrisafsb.navigation.AdventureApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdventureApp.kt:158)"
            )
        }
        // The identity is computed on every invocation before the availability check, so it is
        // built even when the locked screen is shown.
        val identity = diplomaIdentity(
            state.value.mode,
            profileState.value.profile,
            state.value.testName
        )
        // The diploma renders LockedScreen until the policy makes it available.
        if (model.policy.isDiplomaAvailable(state.value.progress, state.value.mode)) {
            // The two branches use separate replace groups, which keep the diploma and locked
            // layouts apart when availability changes.
            composer.startReplaceGroup(457793106)
            sourceInformation(composer, "160@11887L59")
            DiplomaScreen(
                studentName = identity.name,
                studentCode = identity.code,
                progress = state.value.progress,
                composer = composer,
                changed = 0,
                changed1 = 0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(457795781)
            sourceInformation(composer, "161@11972L14")
            LockedScreen(composer, 0)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
