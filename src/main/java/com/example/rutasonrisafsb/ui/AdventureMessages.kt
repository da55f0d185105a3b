/*
 * Supplies the mascot's lines for each situation and shows a temporary one for four seconds.
 * AdventureMessages builds messages from counts and day numbers. AdventureMessageController holds
 * the current temporary message in a StateFlow for the UI to collect. AdventureMessageBar draws
 * any message as a picture beside its text. The second AdventureMessageBar takes a Composer and
 * changed flags and runs the composable version through compose(). journey expects a day in 1..30,
 * since first() must find the world whose range holds it.
 */
package com.example.rutasonrisafsb.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.rutasonrisafsb.R
import com.example.rutasonrisafsb.domain.Adventure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What Brillit says, with the picture that goes with it. */
data class AdventureMessage(val text: String, val image: Int)

object AdventureMessages {
    /** On a day screen, by how many of its three brushings are ticked. */
    fun daily(count: Int) = when (count) {
        // A count of 3, the full day, falls to the else branch, as does any value other than 0, 1
        // or 2.
        0 -> AdventureMessage("¡Hora de cepillarse! Marca cada cepillado del día.", R.drawable.brillit_normal)
        1 -> AdventureMessage("¡Buen comienzo! Te faltan dos cepillados.", R.drawable.brillit_feliz)
        2 -> AdventureMessage("¡Casi lo logras! Solo falta un cepillado.", R.drawable.brillit_feliz)
        else -> AdventureMessage("¡Día completo! Tus dientes brillan.", R.drawable.brillit_celebrando)
    }

    /** Elsewhere: where the route stands. */
    fun journey(day: Int) = AdventureMessage(
        "Vas en el día $day de 30, en ${Adventure.worlds.first { day in it.days }.name}. ¡Sigue tu ruta!",
        R.drawable.brillit_normal
    )

    fun mission(day: Int) = AdventureMessage("¡Misión del día $day cumplida!", R.drawable.brillit_celebrando)

    val newWorld = AdventureMessage("¡Se abrió un nuevo mundo! Búscalo en el mapa.", R.drawable.brillit_celebrando)
    val lockedDay = AdventureMessage("Ese día aún está bloqueado. ¡Completa los días anteriores!", R.drawable.brillit_bloqueado)
    val lockedWorld = AdventureMessage("Ese mundo aún está bloqueado. ¡Sigue cepillándote!", R.drawable.brillit_bloqueado)
}

/** A temporary message, shown for a few seconds; a newer one replaces it. */
class AdventureMessageController(private val scope: CoroutineScope) {
    private val _temporary = MutableStateFlow<AdventureMessage?>(null)
    val temporary = _temporary.asStateFlow()
    private var hide: Job? = null

    /**
     * Cancelling the pending hide first stops an older timer from clearing this newer message
     * early, so each message gets its full four seconds.
     */
    fun show(message: AdventureMessage) {
        hide?.cancel()
        _temporary.value = message
        // The job is kept so that the next show or clear can cancel it before it fires.
        hide = scope.launch { delay(4_000); _temporary.value = null }
    }

    /**
     * Hides the message at once and drops the pending timer, so nothing fires later.
     */
    fun clear() {
        hide?.cancel()
        _temporary.value = null
    }
}

@Composable
fun AdventureMessageBar(message: AdventureMessage) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is the message's drawable resource id, and the content description gives the
        // mascot's name for accessibility.
        Image(painterResource(message.image), "Brillit", Modifier.size(48.dp))
        Text(message.text)
    }
}

/**
 * A separate JVM name keeps this overload apart from the composable one. It draws the same bar
 * inside the given composer.
 */
@JvmName("AdventureMessageBarIn")
fun AdventureMessageBar(message: AdventureMessage, composer: Composer, changed: Int) =
    compose(composer, changed) { AdventureMessageBar(message) }

/** Runs composable content in the composer that a hand-lowered caller hands on. */
@Suppress("UNCHECKED_CAST")
internal fun compose(composer: Composer, changed: Int, ui: @Composable () -> Unit) =
    (ui as (Composer, Int) -> Unit)(composer, changed)
