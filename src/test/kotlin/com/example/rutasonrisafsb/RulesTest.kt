/*
 * Checks the domain rules of the thirty-day brushing route with plain JUnit tests. It covers which
 * days, worlds and the diploma a policy opens for a given clock, progress and mode, and how
 * progress records ticks. It also covers the name and access-code validators and which image or
 * text the message helpers pick. Every policy gets a fixed UTC clock, so "today" is chosen per
 * test, and progress fixtures share the same start date as the clock offsets.
 */
package com.example.rutasonrisafsb

import com.example.rutasonrisafsb.domain.AccessCodeValidator
import com.example.rutasonrisafsb.domain.Adventure
import com.example.rutasonrisafsb.domain.AdventurePolicy
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.DayProgress
import com.example.rutasonrisafsb.domain.StudentNameValidator
import com.example.rutasonrisafsb.domain.UserMode.ADMIN
import com.example.rutasonrisafsb.domain.UserMode.NORMAL
import com.example.rutasonrisafsb.ui.AdventureMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset

class RulesTest {
    private val start = LocalDate.of(2026, 3, 1)
    /**
     * Pins the policy's clock to midnight UTC of the given date, so each assertion controls which
     * calendar day counts as current.
     */
    private fun policyOn(date: LocalDate) =
        AdventurePolicy(Clock.fixed(date.atStartOfDay().toInstant(ZoneOffset.UTC), ZoneOffset.UTC))
    /**
     * Builds progress where every day in the range has every BrushingTime entry ticked, started on
     * start; complete(1..2) means days 1 and 2 fully brushed.
     */
    private fun complete(days: IntRange) =
        AdventureProgress(days.associateWith { DayProgress(BrushingTime.entries.toSet()) }, start)

    @Test
    fun days_openOneACalendarDayOnceTheDayBeforeIsComplete() {
        val policy = policyOn(start.plusDays(1))
        assertTrue(policy.isDayAvailable(1, AdventureProgress(), NORMAL))
        // Only morning and night are ticked here, and the next assertion shows that this does not
        // open day 2, while the fully ticked day 1 from complete does.
        val dayOneBrushedTwice = AdventureProgress().with(1, BrushingTime.MORNING, true, start)
            .with(1, BrushingTime.NIGHT, true, start)
        assertFalse(policy.isDayAvailable(2, dayOneBrushedTwice, NORMAL))
        assertTrue(policy.isDayAvailable(2, complete(1..1), NORMAL))
        // The same completed day 1 with the clock still on start keeps day 2 shut: day n also
        // waits for start plus n-1 days, so day 3 needs start plus 2.
        assertFalse(policyOn(start).isDayAvailable(2, complete(1..1), NORMAL))
        assertFalse(policy.isDayAvailable(3, complete(1..2), NORMAL))
        assertTrue(policyOn(start.plusDays(2)).isDayAvailable(3, complete(1..2), NORMAL))
    }

    @Test
    fun admin_opensEveryDayButNoneOutsideTheRoute() {
        val policy = policyOn(start)
        // Admin mode opens days 1 to 30 with empty progress, but day 0 stays closed.
        assertTrue((1..30).all { policy.isDayAvailable(it, AdventureProgress(), ADMIN) })
        assertFalse(policy.isDayAvailable(0, AdventureProgress(), ADMIN))
        // Even with all thirty days complete, day 31 stays closed in normal mode.
        assertFalse(policy.isDayAvailable(31, complete(1..30), NORMAL))
        assertTrue(policy.isWorldAvailable(Adventure.worlds[3], AdventureProgress(), ADMIN))
        assertTrue(policy.isDiplomaAvailable(AdventureProgress(), ADMIN))
    }

    @Test
    fun worldsAndDiploma_followTheirDays() {
        // The clock is thirty days past start, so dates never block and only completed days
        // decide.
        val policy = policyOn(start.plusDays(30))
        // worlds[1] opens once days 1 to 7 are complete but not with 1 to 6; the diploma needs all
        // thirty.
        assertTrue(policy.isWorldAvailable(Adventure.worlds[1], complete(1..7), NORMAL))
        assertFalse(policy.isWorldAvailable(Adventure.worlds[1], complete(1..6), NORMAL))
        assertFalse(policy.isDiplomaAvailable(complete(1..29), NORMAL))
        assertTrue(policy.isDiplomaAvailable(complete(1..30), NORMAL))
    }

    @Test
    fun progress_startsOnTheFirstTickAndCountsCompleteDays() {
        // An untick on empty progress leaves startDate null, so only a real tick starts the route.
        val unticked = AdventureProgress().with(4, BrushingTime.NIGHT, false, start)
        assertEquals(null, unticked.startDate)
        // Ticking the same slot again on a later date keeps the first tick's date as startDate and
        // still counts once for the day.
        val ticked = unticked.with(4, BrushingTime.NIGHT, true, start).with(4, BrushingTime.NIGHT, true, start.plusDays(1))
        assertEquals(start, ticked.startDate)
        assertEquals(1, ticked.day(4).count)
        // Removing one tick from day 2 drops completedDays from 2 to 1.
        assertEquals(1, complete(1..2).with(2, BrushingTime.MORNING, false, start).completedDays)
    }

    @Test
    fun studentName_lettersAndSpacesUpTo60() {
        // Accented letters and spaces pass up to 60 characters; blank, digits, hyphens and 61
        // characters fail.
        listOf("Ana", "José Ñúñez", "Agüero", "a".repeat(60)).forEach { assertTrue(it, StudentNameValidator.isValid(it)) }
        listOf("", "   ", "Ana2", "Ana-María", "a".repeat(61)).forEach { assertFalse(it, StudentNameValidator.isValid(it)) }
    }

    @Test
    fun accessCode_4To20LettersDigitsOrHyphensOnceTrimmed() {
        // Codes are trimmed first, so outer spaces pass but inner spaces and underscores fail;
        // length must be 4 to 20.
        listOf("ABCD", " AB-12 ", "a".repeat(20)).forEach { assertTrue(it, AccessCodeValidator.isValid(it)) }
        listOf("ABC", "AB 12", "AB_12", "a".repeat(21)).forEach { assertFalse(it, AccessCodeValidator.isValid(it)) }
    }

    @Test
    fun messages_matchTheCountOrDay() {
        // The daily image moves from normal at 0 ticks to feliz at 2 and celebrando at 3.
        assertEquals(R.drawable.brillit_normal, AdventureMessages.daily(0).image)
        assertEquals(R.drawable.brillit_feliz, AdventureMessages.daily(2).image)
        assertEquals(R.drawable.brillit_celebrando, AdventureMessages.daily(3).image)
        // journey(8) names a world, and mission(7) includes its day number.
        assertTrue(AdventureMessages.journey(8).text.contains("Río de Espuma"))
        assertTrue(AdventureMessages.mission(7).text.contains("7"))
        assertEquals(R.drawable.brillit_bloqueado, AdventureMessages.lockedDay.image)
    }
}
