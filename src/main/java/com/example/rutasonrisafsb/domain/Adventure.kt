/*
 * Models the 30-day brushing route. Four fixed worlds split the days, and each day records which
 * of its three brushings are ticked. AdventurePolicy reads that progress, the mode and the clock
 * to decide what may be opened. AdventureProgress is immutable: with() returns a new copy for the
 * caller to store, and the policy only reads it.
 */
package com.example.rutasonrisafsb.domain

import java.time.Clock
import java.time.LocalDate

enum class UserMode { NORMAL, ADMIN }

enum class BrushingTime(val label: String) { MORNING("Mañana"), AFTERNOON("Tarde"), NIGHT("Noche") }

data class World(val id: Int, val name: String, val days: IntRange)

object Adventure {
    val worlds = listOf(
        World(1, "Bosque Brillante", 1..7),
        World(2, "Río de Espuma", 8..14),
        World(3, "Montaña del Esmalte", 15..21),
        World(4, "Castillo de la Sonrisa", 22..30)
    )
}

data class DayProgress(val brushed: Set<BrushingTime> = emptySet()) {
    val count get() = brushed.size
    val complete get() = count == BrushingTime.entries.size
}

/** Ticked brushings per day (1..30); startDate is the day of the first tick, null before it. */
data class AdventureProgress(
    val days: Map<Int, DayProgress> = emptyMap(),
    val startDate: LocalDate? = null
) {
    fun day(number: Int) = days[number] ?: DayProgress()

    val completedDays get() = days.values.count { it.complete }

    fun with(day: Int, time: BrushingTime, checked: Boolean, today: LocalDate): AdventureProgress {
        val brushed = day(day).brushed.let { if (checked) it + time else it - time }
        // The first tick sets the start date, which is then kept even if every tick is later
        // removed. An untick on a fresh progress leaves it null.
        return copy(days = days + (day to DayProgress(brushed)), startDate = startDate ?: today.takeIf { checked })
    }
}

/**
 * What is open. Admin mode opens everything. Otherwise day 1 is open, and a later day n once day n-1
 * is complete and the calendar has reached the route's n-th day, so the route goes one day per day.
 */
class AdventurePolicy(private val clock: Clock = Clock.systemDefaultZone()) {
    /**
     * Example: with startDate six days ago, day 7 needs day 6 complete and today not before
     * startDate+6, which holds. Day 8 needs startDate+7, which is tomorrow, so it stays closed. A
     * null startDate closes every day after 1 outside admin mode.
     */
    fun isDayAvailable(day: Int, progress: AdventureProgress, mode: UserMode): Boolean = when {
        day !in 1..30 -> false
        mode == UserMode.ADMIN || day == 1 -> true
        else -> progress.day(day - 1).complete && progress.startDate?.plusDays(day - 1L)
            ?.let { !LocalDate.now(clock).isBefore(it) } == true
    }

    fun isWorldAvailable(world: World, progress: AdventureProgress, mode: UserMode) =
        isDayAvailable(world.days.first, progress, mode)

    fun isDiplomaAvailable(progress: AdventureProgress, mode: UserMode) =
        mode == UserMode.ADMIN || (1..30).all { progress.day(it).complete }
}
