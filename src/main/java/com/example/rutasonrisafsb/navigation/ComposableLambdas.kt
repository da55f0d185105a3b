package com.example.rutasonrisafsb.navigation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda

/**
 * The form that the hand-lowered routes call; the runtime's own takes these arguments from compiled
 * code only. composableLambda remembers the lambda in the composer in the same way.
 */
internal fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: Composer, changed: Int) =
    composableLambda(composer, key, tracked, block)
