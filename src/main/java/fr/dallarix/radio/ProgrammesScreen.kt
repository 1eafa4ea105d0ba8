/*
 * Downloads a weekly radio schedule as plain text, parses it into per-day lists of time slots, and
 * shows them in a Compose screen with day tabs and a live status on each slot.
 * fetchWeeklyProgrammes reads the text on the IO dispatcher and passes it to parseRadioSchedule,
 * which groups lines by day, checks each slot's times through programmeMinute and sorts each day
 * by start. ProgrammesScreen runs that fetch in an effect keyed by a retry counter and refreshes a
 * Paris-time clock every 30 seconds. Slot times are stored as "HH:MM - HH:MM" strings, so every
 * reader re-parses both sides of the dash with programmeMinute.
 */
package fr.dallarix.radio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Order matches java.time DayOfWeek values 1 (Monday) to 7 (Sunday), so value - 1 indexes this
 * list; these exact strings are also the day keys the parser accepts.
 */
val radioDays = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")

/**
 * One client shared by every fetch, so repeated retries reuse its connection pool.
 */
private val scheduleClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

/**
 * Uses Paris time rather than the device zone, so the default tab matches the station's day even
 * abroad.
 */
fun currentRadioDay(): String {
    val dayOfWeek = ZonedDateTime.now(ZoneId.of("Europe/Paris")).dayOfWeek.value
    return radioDays[dayOfWeek - 1]
}

/**
 * Accepts "18h30" or "18:30" and returns minutes since midnight, e.g. 18*60+30 = 1110; returns
 * null for anything that is not exactly two integer parts.
 */
fun programmeMinute(time: String): Int? {
    val parts = time.trim().lowercase().replace('h', ':').split(':')
    if (parts.size != 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    // Hour 24 is allowed only as "24:00" (1440), the end-of-day marker; "24:05" or "25:00" give
    // null.
    if (hour !in 0..24 || minute !in 0..59) return null
    if (hour == 24 && minute != 0) return null
    return hour * 60 + minute
}

/**
 * Exact title match only; any other title, including a different case or spacing, gets the generic
 * line.
 */
private fun programmeDescription(title: String): String =
    when (title) {
        "Paul's Country", "Paul Country" -> "Country, folk et grands espaces."
        "British Connection" -> "Le rock et la pop made in UK."
        "ROCK 'N' ROLL" -> "Le rock indépendant, français, UK et américain avec Olivier."
        "Platine Collector" -> "Les pépites vinyles et sons cultes à réécouter."
        "California Spirit" -> "Ambiance west coast, soleil et guitares."
        "6-7-8 LIVE AND MORE" -> "Rock émergent indépendant, avec Hugo."
        else -> "Votre rendez-vous musical sur Onde Alpine FM."
    }

/**
 * Expects lines like "Lundi: Title 18h00 - 20h00 logo, Other 20h00 - 22h00 logo2" and returns all
 * seven days as keys, with days that have no slots mapped to empty lists.
 */
fun parseRadioSchedule(text: String): Map<String, List<ProgramSlot>> {
    // Groups are title (shortest text before the first time), start, end (hyphen or en dash
    // between), then one logo token with no spaces or commas.
    val slotRegex = Regex("""(.+?)\s+(\d{1,2}[hH]\d{2})\s*[-–]\s*(\d{1,2}[hH]\d{2})\s+([^\s,]+)""")
    val programmes = radioDays.associateWith { mutableListOf<ProgramSlot>() }
    var parsedDays = 0

    for (line in text.lineSequence().filter { it.isNotBlank() }) {
        // Splits on the first colon only, so the day name is everything before it and colons in
        // slots stay in the slot text.
        val separator = line.indexOf(':')
        if (separator < 0) continue
        val day = line.substring(0, separator).trim()
        // Lines whose prefix is not an exact day name are skipped; a repeated day line appends to
        // the same list and counts again.
        val slots = programmes[day] ?: continue
        parsedDays++

        for (rawSlot in line.substring(separator + 1).split(',').filter { it.isNotBlank() }) {
            // A single malformed slot throws and fails the whole grid, not just that day.
            val match = slotRegex.matchEntire(rawSlot.trim())
                ?: throw IllegalStateException("Horaire illisible dans la grille")
            val (title, start, end, logo) = match.destructured
            val startMinute = programmeMinute(start)
                ?: throw IllegalStateException("Début invalide")
            val endMinute = programmeMinute(end)
                ?: throw IllegalStateException("Fin invalide")
            // An end of "0h00" means midnight, so 22h00 - 0h00 becomes 1320 to 1440 and passes the
            // ordering check.
            val normalizedEnd = if (endMinute == 0) 24 * 60 else endMinute
            // Throws IllegalArgumentException for empty or reversed ranges, such as 20h00 - 18h00.
            require(startMinute < normalizedEnd) { "Plage horaire invalide" }
            // Stores times with colons, e.g. "9h00"/"0h00" become "9:00 - 24:00"; the missing zero
            // pad is fine because readers parse with programmeMinute.
            slots.add(
                ProgramSlot(
                    time = "${start.lowercase().replace('h', ':')} - ${
                        if (normalizedEnd == 24 * 60) "24:00" else end.lowercase().replace('h', ':')
                    }",
                    title = title.trim(),
                    description = programmeDescription(title.trim()),
                    image = "https://ondealpine.example/images/$logo",
                )
            )
        }
    }

    // A text with no recognised day line is treated as unavailable rather than as an empty week.
    require(parsedDays > 0) { "Grille indisponible" }
    // Sorts each day by start minute taken from the text before the dash; starts were validated
    // above, so the key is never null here.
    return programmes.mapValues { (_, slots) ->
        slots.sortedBy { programmeMinute(it.time.substringBefore('-')) }
    }
}

/**
 * execute() blocks, hence the IO dispatcher; use closes the response on both success and throw.
 */
suspend fun fetchWeeklyProgrammes(): Map<String, List<ProgramSlot>> = withContext(Dispatchers.IO) {
    // The system property "radio.grille.url" overrides the default URL when set.
    scheduleClient.newCall(
        Request.Builder().url(System.getProperty("radio.grille.url", "https://ondealpine.example/grille.txt?v=3")).build()
    ).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("Grille indisponible")
        // Any exception here, including parse failures, reaches the caller, which shows the error
        // state.
        parseRadioSchedule(response.body?.string() ?: throw IllegalStateException("Grille vide"))
    }
}

// Comble les trous de la grille, jusqu’à minuit, avec des créneaux « Rock Non-Stop ».
fun completeRadioDay(slots: List<ProgramSlot>): List<ProgramSlot> {
    // Expects slots sorted by start; cursor is the latest end minute seen so far.
    val completed = mutableListOf<ProgramSlot>()
    var cursor = 0

    // Builds a zero-padded filler, e.g. nonStop(1200, 1260) gives "20:00 - 21:00".
    fun nonStop(start: Int, end: Int) = ProgramSlot(
        time = "%02d:%02d - %02d:%02d".format(start / 60, start % 60, end / 60, end % 60),
        title = "Rock Non-Stop",
        description = "Le son rock de Onde Alpine FM en continu.",
        image = "android_resource_logo",
    )

    for (slot in slots) {
        // Slots with unreadable times are dropped entirely, not kept without filler.
        val start = programmeMinute(slot.time.substringBefore('-')) ?: continue
        val end = programmeMinute(slot.time.substringAfter('-')) ?: continue
        // Example: 18:00-20:00 then 21:00-22:00 yields 00:00-18:00 filler, slot, 20:00-21:00
        // filler, slot, then 22:00-24:00 filler from the final check.
        if (start > cursor) completed += nonStop(cursor, start)
        completed += slot
        // maxOf keeps an overlapped or nested slot from pulling the cursor back and creating a
        // duplicate filler.
        cursor = maxOf(cursor, end)
    }
    if (cursor < 24 * 60) completed += nonStop(cursor, 24 * 60)
    return completed
}

@Composable
fun ProgrammesScreen() {
    // Stays empty until the first successful fetch; a failed retry leaves the previous week in
    // place because the assignment never happens.
    var weekly by remember { mutableStateOf(emptyMap<String, List<ProgramSlot>>()) }
    var now by remember { mutableStateOf(ZonedDateTime.now(ZoneId.of("Europe/Paris"))) }
    // Set once at first composition; it does not follow the clock past midnight, while today below
    // does.
    var selectedDay by remember { mutableStateOf(currentRadioDay()) }
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }

    var selectedSlot by remember { mutableStateOf<ProgramSlot?>(null) }

    // On garde le nombre de retries pour forcer le rechargement
    var retryTrigger by remember { mutableStateOf(0) }

    // Runs on entry and again after each retry; resetting hasError first hides the error item
    // while loading.
    LaunchedEffect(retryTrigger) {
        isLoading = true
        hasError = false
        try {
            weekly = fetchWeeklyProgrammes()
        } catch (e: Exception) {
            hasError = true
        } finally {
            isLoading = false
        }
    }

    // Keyed on Unit so it runs for the screen's lifetime; every 30 s it replaces now, which
    // recomputes today, currentMin and every status.
    LaunchedEffect(Unit) {
        while (true) {
            now = ZonedDateTime.now(ZoneId.of("Europe/Paris"))
            delay(30_000)
        }
    }
    // Derived from the ticking clock, so the "Aujourd'hui" label and statuses move to the next day
    // at Paris midnight.
    val today = radioDays[now.dayOfWeek.value - 1]
    // Minutes since midnight, same scale as programmeMinute, e.g. 19:15 gives 1155.
    val currentMin = now.hour * 60 + now.minute

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF0B141C), Color(0xFF10212D), Color(0xFF070A0F)))
                )
        )
        // The header is always the first item; exactly one of loading, error or slot list follows
        // it.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // En-tête avec les jours de la semaine
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("À L’ANTENNE", color = Color(0xFFE50914), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("Nos programmes", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text("Vos rendez-vous rock et la grille de la semaine.", color = Color(0xFFCFCFCF))

                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a tab only changes selectedDay; the loaded data is shared, so no
                        // refetch happens.
                        items(radioDays) { day ->
                            val selected = day == selectedDay

                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(
                                        if (selected) Color(0xFF106B8F)
                                        else Color(0xFF101C2C)
                                    )
                                    .border(
                                        1.dp,
                                        if (selected) Color(0xFF1ACDEF)
                                        else Color.Transparent,
                                        RoundedCornerShape(50)
                                    )
                                    .clickable { selectedDay = day }
                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                            ) {
                                Text(day, color = Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }

                    // Shows the label only when the chosen tab equals the clock's day.
                    Text(
                        text = if (selectedDay == today) "Aujourd’hui — $today" else selectedDay,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            when {
                isLoading -> {
                    item {
                        // Five placeholders inside one lazy item, shown until the fetch finishes.
                        repeat(5) {
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 16.dp)
                                    .fillMaxWidth()
                                    .height(102.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(Color(0xFF10273A))
                            )
                        }
                    }
                }

                hasError -> {
                    item {
                        Column {
                            Text("Impossible de charger la grille. Vérifiez votre connexion.")
                            // Bumping the counter restarts the fetch effect.
                            Button(onClick = { retryTrigger++ }) {
                                Text("Réessayer")
                            }
                        }
                    }
                }

                else -> {
                    // orEmpty covers a missing day key, though parsed maps always hold all seven
                    // days.
                    val slots = weekly[selectedDay].orEmpty()
                    if (slots.isEmpty()) {
                        item {
                            Text(
                                "Le programme sera bientôt disponible.",
                                color = Color(0xFF9FB6CB),
                                fontStyle = FontStyle.Italic,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp)
                                    .fillMaxWidth()
                                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                                    .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
                                    .padding(32.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // With an empty list this adds nothing, so only the message above and the
                    // footer appear.
                    items(slots) { slot ->
                        val start = programmeMinute(slot.time.substringBefore('-'))
                        val end = programmeMinute(slot.time.substringAfter('-'))
                        // Statuses are shown only on today's tab; for slot 18:00-20:00 (1080 to
                        // 1200) and currentMin 1155 the slot is live, at 1200 or later it is
                        // finished.
                        val status = when {
                            selectedDay != today ->
                                null
                            start != null && end != null && currentMin in start until end ->
                                "EN CE MOMENT"
                            // Slots whose times fail to parse fall through to "À VENIR".
                            end != null && currentMin >= end ->
                                "TERMINÉ"
                            else ->
                                "À VENIR"
                        }

                        // The card's red border keys off this exact "EN CE MOMENT" string.
                        ProgrammeCard(slot, status) { selectedSlot = slot }
                    }
                    item {
                        Text(
                            "Grille transmise par la station. Certaines émissions sont rediffusées.",
                            color = Color(0xFF7D8FA4),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
    }

    // Détail émission
    selectedSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { selectedSlot = null },
            confirmButton = { TextButton(onClick = { selectedSlot = null }) { Text("Fermer") } },
            title = { Text(slot.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AsyncImage(
                        model = slot.image,
                        contentDescription = slot.title,
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        contentScale = ContentScale.Fit
                    )
                    // Turns "18:00 - 20:00" back into "18h00 - 20h00" for display.
                    Text(slot.time.replace(':', 'h'))
                    Text(slot.description)
                }
            }
        )
    }
}

@Composable
fun ProgrammeCard(slot: ProgramSlot, status: String? = null, onClick: () -> Unit = {}) {
    // Card-wide click opens the detail dialog through the caller's callback.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF14232F)),
        border = BorderStroke(
            1.dp,
            if (status == "EN CE MOMENT") Color(0xFFE50914)
            else Color.White.copy(alpha = 0.08f)
        )
    ){
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When the image URL fails, the bundled logo_spr drawable is shown instead.
            AsyncImage(
                model = slot.image,
                contentDescription = slot.title,
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(10.dp)),
                error = painterResource(R.drawable.logo_spr),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text the width left after the 80 dp image and 14 dp spacer, so
            // long titles wrap instead of pushing the row wider.
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f)) {
                // A null status, as on days other than today, omits the label line entirely.
                if (status != null) {
                    Text(status, color = Color(0xFFE50914), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Text(slot.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(slot.time.replace(':', 'h'), color = Color(0xFFCFCFCF), fontSize = 13.sp)
                Text(slot.description, color = Color(0xFFCFCFCF), fontSize = 13.sp)
            }
        }
    }
}
