/*
 * Hosts the app's Compose UI in three tabs and owns the one MediaPlayer that plays the live
 * stream. The selected tab is remembered state inside setContent, and the rock tab can switch back
 * to the live tab through its onDirect callback. The live tab loads the week's grid, finds the
 * slot covering the current Paris minute and shows it on a card whose button calls playOrStop.
 * That button either creates a player that starts once prepared or stops and releases the current
 * one. Because playing is Compose state, the card and the equalizer recompose whenever it flips,
 * and onDestroy releases any player still held.
 */
package fr.dallarix.radio

import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dallarix.radio.ui.theme.DallaRixRadioTheme
import java.time.ZoneId
import java.time.ZonedDateTime

/** Flux audio du direct, sur l'hôte de la station. */
const val STREAM_URL = "https://ondealpine.example/live.mp3"

class MainActivity : ComponentActivity() {
    /**
     * Non-null from the moment a stream is requested until stopPlayer runs, including while it is
     * still preparing, so a second press during preparation releases that player instead of
     * creating another one.
     */
    var player: MediaPlayer? = null
        private set
    /**
     * Compose state rather than a plain field, so the on-air button and the equalizer recompose
     * when the stream starts or stops.
     */
    private var playing by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DallaRixRadioTheme {
                var tab by remember { mutableStateOf(0) }
                Surface(Modifier.fillMaxSize()) {
                    Column {
                        TabRow(selectedTabIndex = tab) {
                            // Label order must match the indexes handled by the when below: 0 is
                            // the live tab, 1 the rock page, and anything else the webcams.
                            listOf("Direct / Programme", "Nouveautés rock", "Webcams").forEachIndexed { index, label ->
                                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) })
                            }
                        }
                        when (tab) {
                            0 -> DirectTab()
                            1 -> NouveautesRockScreen(onDirect = { tab = 0 })
                            else -> WebcamsScreen()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun DirectTab() {
        // Sans grille, la journée vide complétée donne le créneau « Rock Non-Stop » de 00:00 à 24:00.
        var today by remember { mutableStateOf(completeRadioDay(emptyList())) }
        // Runs each time DirectTab enters composition, so leaving the tab and coming back fetches
        // the week again; a failed fetch and a day missing from the map both fall back to the
        // empty list, which completes to the all-day filler.
        LaunchedEffect(Unit) {
            today = completeRadioDay(runCatching { fetchWeeklyProgrammes()[currentRadioDay()].orEmpty() }.getOrDefault(emptyList()))
        }
        // Minutes since midnight in Paris time, e.g. 20:30 gives 20 * 60 + 30 = 1230, compared
        // with slot bounds read the same way.
        val now = ZonedDateTime.now(ZoneId.of("Europe/Paris")).let { it.hour * 60 + it.minute }
        // completeRadioDay couvre chaque minute de 00:00 à 24:00 avec des heures lisibles.
        val onAir = today.first { now in programmeMinute(it.time.substringBefore('-'))!! until programmeMinute(it.time.substringAfter('-'))!! }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            OnAirBlock(
                title = onAir.title,
                subtitle = onAir.time.replace(':', 'h'),
                coverUrl = onAir.image,
                isPlaying = playing,
                onPlayPause = ::playOrStop,
                modifier = Modifier.padding(16.dp)
            )
            MiniEqualizer(playing)
            Box(Modifier.weight(1f)) { ProgrammesScreen() }
        }
    }

    private fun playOrStop() {
        if (player == null) {
            player = MediaPlayer().apply {
                setDataSource(STREAM_URL)
                // playing turns true only once the stream is prepared, so the button keeps its
                // idle label while buffering.
                setOnPreparedListener { it.start(); playing = true }
                prepareAsync()
            }
        } else {
            stopPlayer()
        }
    }

    private fun stopPlayer() {
        // A released MediaPlayer cannot be reused, so the field is cleared and the next press
        // builds a new one.
        player?.run { stop(); release() }
        player = null
        playing = false
    }

    override fun onDestroy() {
        // Releases the stream before the activity goes away, so it does not keep playing or hold
        // the player.
        stopPlayer()
        super.onDestroy()
    }
}
