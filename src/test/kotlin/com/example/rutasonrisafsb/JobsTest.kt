/*
 * Drives the real MainActivity under Robolectric through the Compose test rule, one test per user
 * task: activation, admin login, maps, daily brushing, diploma, student data, donations, admin
 * tools and load errors. Each test first seeds AdventureStore or the raw SharedPreferences. It
 * then launches the activity, taps by visible text and waits with see(). Results are checked both
 * on screen and directly in storage. Every launched scenario is closed after the test.
 */
package com.example.rutasonrisafsb

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.rutasonrisafsb.domain.AdventureProgress
import com.example.rutasonrisafsb.domain.BrushingTime
import com.example.rutasonrisafsb.domain.DayProgress
import com.example.rutasonrisafsb.domain.StudentProfile
import com.example.rutasonrisafsb.ui.AdventureStore
import com.example.rutasonrisafsb.ui.AdventureViewModel
import com.example.rutasonrisafsb.ui.ProgressProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch

/** One test a job of shared/JOBS.md, each driving MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    /**
     * An empty compose rule attaches to whatever activity launch() starts, rather than owning one.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A getter, so each use builds a fresh store over the same preferences file the app uses.
     */
    private val store get() = AdventureStore(ApplicationProvider.getApplicationContext<Application>())
    private val prefs get() = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("ruta_sonrisa", 0)

    /** Lifecycle keeps the first Application in a static factory; Robolectric makes one a test. */
    @Before
    fun forgetTheLastApplication() = AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
        // The field is private, so access is forced before the static value is cleared to null.
        isAccessible = true
        set(null, null)
    }

    /**
     * Every scenario is kept here, including a second launch within one test, so close() can shut
     * them all.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun close() = launched.forEach { it.close() }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** An activated device whose first `done` days are complete, the route started `started` days ago. */
    private fun activated(done: IntRange = IntRange.EMPTY, started: Long = 0) {
        store.saveProfile(StudentProfile("Ana", "ABC-123", 0))
        val days = done.associateWith { DayProgress(BrushingTime.entries.toSet()) }
        // The start date is today minus started, so day n opens once day n-1 is complete and
        // started is at least n-1. Example: done 1..6 with started 5 leaves day 7 locked; started
        // 7 also opens day 8 once day 7 is done.
        store.saveProgress(ProgressProfile.REAL, AdventureProgress(days, LocalDate.now().minusDays(started)))
    }

    /**
     * Waits for the text: the app reads and writes its storage off the main thread, and the views
     * are laid out only once the paused main looper's clock reaches the next frame.
     */
    private fun see(text: String) {
        val matcher = hasText(text, substring = true)
        // Runs at most 250 rounds of 20 ms looper time plus 20 ms real sleep, about five seconds
        // of wall time, before the final assert reports the missing text.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.waitForIdle()
            if (rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
        }
        rule.onNode(matcher).assertExists()
    }
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).apply {
        // A node outside a scrolling container cannot be scrolled to, so that failure is ignored
        // and the click still happens.
        runCatching { performScrollTo() }
    }.performClick()
    private fun menu(item: String) { click("⚙"); click(item) }
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }
    private fun enterCode(code: String) {
        rule.onNodeWithText("Código de administrador").performTextInput(code)
        click("Entrar")
    }
    /** The hidden login on the top bar's title; its snackbar is let go, as it covers the screen's foot. */
    private fun enterAdmin() {
        longPress("Ruta Sonrisa")
        enterCode("RUTA-ADMIN")
        see("Modo administrador activado")
        rule.mainClock.advanceTimeBy(5_000)
    }

    private fun openDay(world: String, day: String) {
        see(world)
        rule.onNodeWithText(world).performClick()
        click(day)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start_showsTheActivationForm() {
        var activity: MainActivity? = null
        launch().onActivity { activity = it }
        see("Bienvenidos a La Ruta de la Sonrisa")
        rule.onNodeWithText("Comenzar aventura").assertExists()
        println(rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString("\n") {
            it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString(" ")
        })
        val window = activity!!.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // -1 marks that the PixelCopy callback has not run yet.
        var result = -1
        rule.runOnUiThread { PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper())) }
        // The callback is posted to the main looper, so it runs only once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun activation_refusesBadFieldsAndSavesGoodOnes() {
        launch()
        see("Comenzar aventura")
        // The digit makes this name fail StudentNameValidator, so no profile may be stored.
        rule.onNodeWithText("Nombre del estudiante").performTextInput("Ana 2")
        rule.onNodeWithText("Código de acceso").performTextInput("ABC-123")
        click("Comenzar aventura")
        see("Escribe un nombre válido de hasta 60 caracteres.")
        assertNull(store.readProfile())
        rule.onNodeWithText("Nombre del estudiante").performTextClearance()
        // Surrounding spaces are trimmed on activation, as the stored name checked below shows.
        rule.onNodeWithText("Nombre del estudiante").performTextInput(" Ana María ")
        click("Comenzar aventura")
        see("¡Bienvenido, Ana María!")
        see("Bosque Brillante")
        assertEquals("Ana María", store.readProfile()!!.studentName)
        // A second launch finds the stored profile and goes straight to the map.
        launch()
        see("Bosque Brillante")
    }

    /** The route's storage is held, so the top bar is used before the route has loaded. */
    @Test
    fun activation_whileTheRouteStillLoads_opensNoMenu() {
        val held = CountDownLatch(1)
        launch().onActivity {
            val model = ViewModelProvider(it)[AdventureViewModel::class.java]
            val store = AdventureViewModel::class.java.getDeclaredField("store").apply { isAccessible = true }.get(model)
            AdventureStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.run {
                val real = get(store)
                set(store, Proxy.newProxyInstance(SharedPreferences::class.java.classLoader, arrayOf(SharedPreferences::class.java)) { _, method, args ->
                    held.await()
                    method.invoke(real, *args.orEmpty())
                })
            }
            // Reloading sends the route read into the blocked proxy, so the route stays loading.
            // The profile model, which has its own store, keeps working.
            model.load()
        }
        see("Comenzar aventura")
        rule.onNodeWithText("Nombre del estudiante").performTextInput("Ana")
        rule.onNodeWithText("Código de acceso").performTextInput("ABC-123")
        click("Comenzar aventura")
        see("¡Bienvenido, Ana!")
        click("⚙")
        rule.onNodeWithText("Donaciones").assertDoesNotExist()
        longPress("Ruta Sonrisa")
        // Releasing the latch lets the held read finish, so the map and the full menu can appear.
        held.countDown()
        see("Bosque Brillante")
        menu("Donaciones")
        see("la Fundación lleva cepillos")
    }

    @Test
    fun adminLoginAtTheGate() {
        launch()
        longPress("Bienvenidos a La Ruta de la Sonrisa")
        see("Acceso de administrador")
        click("Volver")
        see("Comenzar aventura")
        longPress("Bienvenidos a La Ruta de la Sonrisa")
        click("Entrar")
        see("Código incorrecto")
        enterCode("RUTA-ADMI")
        rule.onNodeWithText("Código incorrecto").assertExists()
        // performTextInput appends, so the field is cleared before the right code is typed.
        rule.onNodeWithText("Código de administrador").performTextClearance()
        enterCode("RUTA-ADMIN")
        see("Modo administrador activado")
        see("Bosque Brillante")
    }

    @Test
    fun generalMap_opensOpenWorldsOnly() {
        // Day 1 is done and the route started yesterday, so day 2 is open today. World 2 needs day
        // 7 complete.
        activated(1..1, started = 1)
        launch()
        see("1/30")
        see("Vas en el día 2 de 30")
        click("Río de Espuma 🔒")
        see("Ese mundo aún está bloqueado.")
        rule.onNodeWithText("Bosque Brillante").performClick()
        see("Día 1 ✓")
    }

    @Test
    fun worldMap_opensOpenDaysOnly() {
        activated(1..6, started = 5)
        launch()
        openDay("Bosque Brillante", "Día 7")
        see("Ese día aún está bloqueado.")
        click("Día 6 ✓")
        see("3/3 cepillados")
        // The next-day button leads to day 7, which stays locked because started is below 6.
        click("Siguiente día")
        see("Esta parte de la ruta todavía está bloqueada.")
    }

    @Test
    fun dailyBrushing_savesEachTickAndOpensTheNextWorld() {
        activated(1..6, started = 7)
        launch()
        openDay("Bosque Brillante", "Día 7")
        click("Mañana")
        see("1/3 cepillados")
        click("Tarde")
        see("2/3 cepillados")
        // Each tick is already in storage, read back directly.
        assertEquals(2, store.readProgress(ProgressProfile.REAL).day(7).count)
        click("Noche")
        see("¡Misión del día 7 cumplida!")
        // The new-world message is expected once the Compose clock has moved 3.1 seconds past the
        // mission message.
        rule.mainClock.advanceTimeBy(3_100)
        see("¡Se abrió un nuevo mundo!")
        assertEquals(3, store.readProgress(ProgressProfile.REAL).day(7).count)
        click("Siguiente día")
        see("0/3 cepillados")
        rule.onNodeWithText("Día 8").assertExists()
        click("Volver al mapa")
        see("Río de Espuma")
    }

    @Test
    fun dailyBrushing_beforeTheNextCalendarDay_keepsTheNextWorldLocked() {
        // Started six days ago, so day 8 needs startDate+7, which is tomorrow. Completing day 7
        // therefore opens nothing.
        activated(1..6, started = 6)
        launch()
        openDay("Bosque Brillante", "Día 7")
        listOf("Mañana", "Tarde", "Noche").forEachIndexed { i, time -> click(time); see("${i + 1}/3 cepillados") }
        see("¡Misión del día 7 cumplida!")
        rule.mainClock.advanceTimeBy(3_100)
        rule.onNodeWithText("¡Se abrió un nuevo mundo!", substring = true).assertDoesNotExist()
        click("Siguiente día")
        see("Esta parte de la ruta todavía está bloqueada.")
        click("Atrás")
        see("Esta parte de la ruta todavía está bloqueada.")
        rule.onNodeWithText("Día 8").assertDoesNotExist()
    }

    @Test
    fun diploma_opensOnceTheRouteIsComplete() {
        // All 30 days are complete and the route started 29 days ago, so day 30 is open today.
        activated(1..30, started = 29)
        launch()
        openDay("Castillo de la Sonrisa", "Día 30 ✓")
        click("Ver mi diploma")
        see("Otorgado a Ana")
        rule.onNodeWithText("Código: ABC-123").assertExists()
        rule.onNodeWithText("Días completados: 30/30").assertExists()
        click("Atrás")
        menu("Diploma")
        see("Otorgado a Ana")
    }

    @Test
    fun studentData_readOnlyThenNameCorrectionInAdminMode() {
        activated(1..1)
        launch()
        see("Bosque Brillante")
        click("⚙")
        rule.onNodeWithText("Diploma").assertDoesNotExist()
        click("Estudiante")
        see("Nombre: Ana")
        // started 0 makes the start date today, shown in the dd/MM/yyyy form.
        rule.onNodeWithText("Fecha de inicio: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).assertExists()
        see("Fecha de activación")
        rule.onNodeWithText("Editar nombre").assertDoesNotExist()
        enterAdmin()
        menu("Editar estudiante")
        click("Editar nombre")
        rule.onNodeWithText("Corregir nombre").performTextClearance()
        rule.onNodeWithText("Corregir nombre").performTextInput("Ana Sofía")
        click("Guardar")
        see("Nombre: Ana Sofía")
        assertEquals("Ana Sofía", store.readProfile()!!.studentName)
        // Correcting the name leaves the stored progress as it was.
        assertEquals(1, store.readProgress(ProgressProfile.REAL).completedDays)
    }

    @Test
    fun donations() {
        activated()
        launch()
        see("Bosque Brillante")
        menu("Donaciones")
        see("la Fundación lleva cepillos")
    }

    @Test
    fun adminTools_goAnywhereAndNameTheTestDiploma() {
        activated()
        launch()
        see("Bosque Brillante")
        enterAdmin()
        // Admin mode opens every world and day, so the menu can jump anywhere.
        menu("Ir a Montaña del Esmalte")
        see("Día 21")
        menu("Ir al día 30")
        see("0/3 cepillados")
        menu("Nombre de prueba")
        rule.onNodeWithText("Nombre").performTextInput("Leo")
        click("Guardar")
        menu("Ver diploma")
        see("Otorgado a Leo")
        // The admin diploma shows the test name with the fixed code from diplomaIdentity.
        rule.onNodeWithText("Código: PRUEBA").assertExists()
        menu("Mapa general")
        see("0/30")
    }

    @Test
    fun adminTools_workOnTheTestProgressOnly() {
        activated(1..2, started = 2)
        launch()
        see("2/30")
        enterAdmin()
        // Admin mode shows the separate test progress, still empty here.
        see("0/30")
        menu("Copiar progreso a pruebas")
        rule.onNodeWithText("Copiar").performClick()
        see("2/30")
        menu("Reiniciar progreso de prueba")
        rule.onNodeWithText("Reiniciar").performClick()
        see("0/30")
        menu("Ir al día 30")
        click("Mañana")
        see("1/3 cepillados")
        // The tick went to the TEST key in storage.
        assertEquals(1, store.readProgress(ProgressProfile.TEST).day(30).count)
        menu("Salir del modo administrador")
        see("Modo administrador desactivado")
        see("2/30")
        rule.mainClock.advanceTimeBy(5_000)
        // The real progress never received the admin tick.
        assertEquals(0, store.readProgress(ProgressProfile.REAL).day(30).count)
        enterAdmin()
        menu("Reiniciar activación")
        // The reset is confirmed. Leaving admin mode then shows the activation form, because no
        // profile remains stored.
        click("Activar")
        menu("Salir del modo administrador")
        see("Comenzar aventura")
        assertNull(store.readProfile())
    }

    @Test
    fun adminLoginInsideTheAdventure() {
        activated()
        launch()
        see("Bosque Brillante")
        longPress("Ruta Sonrisa")
        see("Acceso de administrador")
        enterCode("RUTA-ADMIN")
        see("Modo administrador activado")
        see("Castillo de la Sonrisa")
        click("⚙")
        see("HERRAMIENTAS DE PRUEBA")
    }

    @Test
    fun errors_showTheirMessageAndRetryLoadsAgain() {
        // A string where a long is expected makes getLong throw, so the profile read fails. "no"
        // has no "|", so the progress read fails as well.
        prefs.edit().putString("student_name", "Ana").putString("access_code", "ABC-123")
            .putString("activation_timestamp", "no").putString("progress_REAL", "no").commit()
        launch()
        see("No se pudo cargar el perfil del estudiante.")
        // The loading indicator stays, because a failed profile read keeps loading true.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        // With the timestamp fixed the profile loads, and the progress error comes next.
        prefs.edit().putLong("activation_timestamp", 0).commit()
        click("Reintentar")
        see("No se pudo cargar el progreso.")
        // Writing a valid empty progress lets the next retry load the map and clear the error.
        store.saveProgress(ProgressProfile.REAL, AdventureProgress())
        click("Reintentar")
        see("Bosque Brillante")
        rule.onNodeWithText("No se pudo cargar el progreso.").assertDoesNotExist()
    }
}
