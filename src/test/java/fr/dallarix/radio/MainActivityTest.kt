/*
 * Runs Robolectric UI tests of the main activity against a local StationServer whose grid is built
 * around the current radio day, so the assertions hold on whatever day the suite runs. The
 * server's address reaches the app through the radio.grille.url system property, which is set when
 * the field is built and so before any launch. Each test starts the activity through
 * ActivityScenario under an empty compose rule, then waits on text counts because the grid loads
 * asynchronously. The tests cover the tabs, the on-air card, starting and releasing the stream, a
 * failed grid with retry, and a slot's detail dialog.
 */
package fr.dallarix.radio

import android.media.MediaPlayer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import fr.dallarix.radio.stubs.StationServer
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1500dp")
class MainActivityTest {
    init {
        // Today's slots below end at 0h01 and start at 23h59: the first and last minutes of the day are waited out.
        while (ZonedDateTime.now(ZoneId.of("Europe/Paris")).let { it.hour * 60 + it.minute } in listOf(0, 1439)) Thread.sleep(1000)
    }
    private val today = currentRadioDay()
    /**
     * Needs at least three entries in radioDays; emptyDay is a day absent from the served grid, so
     * its tab shows the placeholder text.
     */
    private val other = radioDays.first { it != today }
    private val emptyDay = radioDays.last { it != today && it != other }
    private val server = StationServer(
        "$today: Aube 0h00 - 0h01 a.png, Toute la journée 0h00 - 0h00 b.png, Nuit 23h59 - 0h00 c.png\n" +
            "$other: British Connection 20h30 - 22h00 bc.png"
    ).also { System.setProperty("radio.grille.url", it.url) }

    /**
     * An empty rule, because the activity is launched through ActivityScenario rather than by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stopServer() = server.close()

    private fun launch(): MainActivity {
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /**
     * Polls for up to 10 s until exactly count nodes carry the text, so a count of 0 waits for the
     * text to disappear.
     */
    private fun waitFor(text: String, count: Int = 1) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    @Test fun startShowsThreeTabsTheFirstSelectedAndTheLiveCard() {
        launch()
        compose.onNodeWithText("Direct / Programme").assertIsSelected()
        compose.onNodeWithText("Nouveautés rock").assertExists()
        compose.onNodeWithText("Webcams").assertExists()
        compose.onNodeWithText("ON AIR").assertExists()
        compose.onNodeWithText("Nos programmes").assertExists()
    }

    @Test fun liveCardShowsTheSlotOnAirFromTheGrid() {
        launch()
        // Once on the card and once in today's grid.
        waitFor("Toute la journée", 2)
        compose.onNodeWithText("Rock Non-Stop").assertDoesNotExist()
    }

    @Test fun liveStartsTheStreamAndStopReleasesIt() {
        // Registers a 1000 ms track with no preparation delay for the stream URL, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), ShadowMediaPlayer.MediaInfo(1000, 0))
        val activity = launch()
        compose.onNodeWithText("LIVE").performClick()
        // STOP appears only after the prepared listener has set playing.
        waitFor("STOP")
        val player: MediaPlayer = activity.player!!
        assertEquals(State.STARTED, shadowOf(player).state)
        compose.onNodeWithText("STOP").performClick()
        waitFor("LIVE")
        // END is the state a MediaPlayer enters after release.
        assertEquals(State.END, shadowOf(player).state)
        assertNull(activity.player)
    }

    @Test fun failedGridShowsTheFillerAndTheErrorThenRetryLoadsTodayAndOtherDays() {
        // A 500 status makes the fetch fail, so the card falls back to the all-day filler slot and
        // the grid shows its error.
        server.status = 500
        launch()
        waitFor("Impossible de charger la grille. Vérifiez votre connexion.")
        compose.onNodeWithText("Rock Non-Stop").assertExists()
        compose.onNodeWithText("00h00 - 24h00").assertExists()

        server.status = 200
        compose.onNodeWithText("Réessayer").performClick()
        // Away from the day's first and last minutes, Aube has ended, Toute la journée is on now
        // and Nuit is still to come, which yields all three statuses.
        waitFor("TERMINÉ")
        compose.onNodeWithText("EN CE MOMENT").assertExists()
        compose.onNodeWithText("À VENIR").assertExists()
        compose.onNodeWithText("Aujourd’hui — $today").assertExists()

        compose.onAllNodesWithText(other).onFirst().performClick()
        waitFor("British Connection")
        compose.onNodeWithText("EN CE MOMENT").assertDoesNotExist()
        compose.onAllNodesWithText(emptyDay).onFirst().performClick()
        waitFor("Le programme sera bientôt disponible.")
    }

    @Test fun cardOpensItsDetailAndFermerClosesIt() {
        launch()
        compose.onAllNodesWithText(other).onFirst().performClick()
        waitFor("British Connection")
        compose.onNodeWithText("British Connection").performClick()
        // The time range and the description each show twice: once on the card and once in the
        // opened detail.
        waitFor("20h30 - 22h00", 2)
        compose.onAllNodesWithText("Le rock et la pop made in UK.").assertCountEquals(2)
        compose.onNodeWithText("Fermer").performClick()
        // A count of 0 waits until the dialog has gone.
        waitFor("Fermer", 0)
    }
}
