/*
 * Persists the student profile, the real and test progress, and the admin test name in
 * SharedPreferences, and rebuilds the domain objects from them. Every write goes through commit(),
 * which writes synchronously and throws IllegalStateException when the write fails. The view
 * models' runCatching turns those failures into error messages.
 */
package com.example.rutasonrisafsb.ui

import android.content.Context
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.DayProgress
import com.example.rutasonrisafsb.domain.StudentProfile
import java.time.LocalDate

/** Which progress is on show: the real one, or the test one of admin mode. */
enum class ProgressProfile { REAL, TEST }

/**
 * The device's own storage: the profile, both progresses and the test name, in the app's
 * SharedPreferences. Blocking: the view models call it off the main thread.
 */
class AdventureStore(context: Context) {
    private val prefs = context.getSharedPreferences("ruta_sonrisa", Context.MODE_PRIVATE)

    /**
     * A stored name marks a stored profile. The code is then taken as present, because saveProfile
     * writes the three keys together. getLong throws ClassCastException if the timestamp was
     * stored as another type.
     */
    fun readProfile(): StudentProfile? = prefs.getString("student_name", null)?.let {
        StudentProfile(it, prefs.getString("access_code", null)!!, prefs.getLong("activation_timestamp", 0))
    }

    fun saveProfile(profile: StudentProfile?) = commit {
        if (profile == null) remove("student_name").remove("access_code").remove("activation_timestamp")
        else putString("student_name", profile.studentName).putString("access_code", profile.accessCode)
            .putLong("activation_timestamp", profile.activationTimestamp)
    }

    /** Stored as "start date|" and a digit a day, 1 to 30, whose bits are the ticked brushings. */
    fun readProgress(profile: ProgressProfile): AdventureProgress {
        // The enum name builds the key, so REAL and TEST never share a value. A string without "|"
        // leaves no second component and throws, as does any non-digit character; the caller
        // reports either case as a load error.
        val (start, days) = (prefs.getString("progress_$profile", null) ?: return AdventureProgress()).split("|")
        return AdventureProgress(
            days.mapIndexed { i, bits ->
                i + 1 to DayProgress(BrushingTime.entries.filter { bits.digitToInt() shr it.ordinal and 1 == 1 }.toSet())
            }.toMap(),
            start.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        )
    }

    /**
     * Example: days 1 and 2 with all three ticks and day 3 with only NIGHT give the ISO start
     * date, "|", "774" and 27 zeros. MORNING is bit 0, AFTERNOON bit 1 and NIGHT bit 2, so each
     * digit is at most 7. A null start date becomes an empty string.
     */
    fun saveProgress(profile: ProgressProfile, progress: AdventureProgress) = commit {
        putString("progress_$profile", "${progress.startDate ?: ""}|" + (1..30).joinToString("") { day ->
            progress.day(day).brushed.sumOf { 1 shl it.ordinal }.toString()
        })
    }

    fun readTestName() = prefs.getString("test_name", "")!!

    fun saveTestName(name: String) = commit { putString("test_name", name) }

    private fun commit(edit: android.content.SharedPreferences.Editor.() -> Unit) =
        check(prefs.edit().apply(edit).commit()) { "not saved" }
}
