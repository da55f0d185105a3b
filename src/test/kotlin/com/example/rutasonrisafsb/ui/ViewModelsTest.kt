/*
 * Drives StudentProfileViewModel and AdventureViewModel under Robolectric against the app's real
 * storage. A new view model loads whatever an earlier one saved, so the tests check persistence by
 * building a fresh instance after each write. Storage work finishes off the main thread, and
 * waitFor keeps draining the main looper until the awaited state appears. Admin mode moves the
 * adventure model onto a separate TEST progress, while the REAL progress and its stored copy stay
 * as they were.
 */
package com.example.rutasonrisafsb.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.UserMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(AndroidJUnit4::class)
class ViewModelsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Storage runs off the main thread; its results come back through the main looper. */
    private fun waitFor(done: () -> Boolean) {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round so that posted results land before the check.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Each call builds a new instance and waits for loading, so what it shows comes from storage,
     * not from another model's memory.
     */
    private fun profiles() = StudentProfileViewModel(app).also { vm -> waitFor { !vm.state.value.loading } }
    private fun adventure() = AdventureViewModel(app).also { vm -> waitFor { !vm.state.value.loading } }
    private fun AdventureViewModel.saved() = waitFor { !state.value.saving }

    @Test
    fun activation_isStoredCorrectedAndReset() {
        var greeted = false
        // The padded name and code are asserted below to be stored trimmed.
        profiles().activate(" Ana ", " AB-12 ") { greeted = true }
        waitFor { greeted }
        val stored = profiles().state.value.profile!!
        assertEquals("Ana" to "AB-12", stored.studentName to stored.accessCode)
        var renamed = false
        // Renaming replaces only studentName; the copy comparison shows the access code is kept.
        profiles().apply { updateName("Ana Sofía") { renamed = true } }
        waitFor { renamed }
        assertEquals(stored.copy(studentName = "Ana Sofía"), profiles().state.value.profile)
        val model = profiles()
        model.resetActivation()
        waitFor { !model.state.value.saving }
        assertNull(profiles().state.value.profile)
    }

    @Test
    fun enterAdmin_takesOnlyTheAdminCode() {
        val model = adventure()
        // The admin code is case-sensitive: blank and lower-case input are refused, and the mode
        // and profile stay NORMAL and REAL.
        assertFalse(model.enterAdmin(""))
        assertFalse(model.enterAdmin("ruta-admin"))
        assertEquals(UserMode.NORMAL to ProgressProfile.REAL, model.state.value.mode to model.state.value.profile)
        assertTrue(model.enterAdmin("RUTA-ADMIN"))
        assertEquals(UserMode.ADMIN to ProgressProfile.TEST, model.state.value.mode to model.state.value.profile)
    }

    @Test
    fun ticks_areStoredAndAdminModeLeavesTheRealProgress() {
        val model = adventure()
        model.setBrushing(1, BrushingTime.MORNING, true)
        model.saved()
        // The first tick stores today's date as startDate, as a fresh model reads it back.
        assertEquals(LocalDate.now(), adventure().normalProgress.value.startDate)
        assertEquals(1, adventure().state.value.progress.day(1).count)

        model.enterAdmin("RUTA-ADMIN")
        model.setBrushing(5, BrushingTime.NIGHT, true)
        // exitAdmin is called here before saved(), and the test expects false; at the end it
        // expects true.
        assertFalse(model.exitAdmin())
        model.saved()
        // The admin tick on day 5 reaches neither the in-memory normal progress nor stored normal
        // progress.
        assertEquals(0, model.normalProgress.value.day(5).count)
        assertEquals(0, adventure().normalProgress.value.day(5).count)

        model.copyNormalToTest()
        model.saved()
        assertEquals(model.normalProgress.value, model.state.value.progress)
        // The test name is stored trimmed, and resetForTesting clears the test progress but keeps
        // that name.
        model.setTestName(" Leo ")
        model.saved()
        model.resetForTesting()
        model.saved()
        assertEquals(0, model.state.value.progress.day(1).count)
        assertEquals("Leo", adventure().state.value.testName)

        // Leaving admin mode shows the real progress again, with its day 1 tick.
        assertTrue(model.exitAdmin())
        assertEquals(UserMode.NORMAL, model.state.value.mode)
        assertEquals(1, model.state.value.progress.day(1).count)
    }
}
