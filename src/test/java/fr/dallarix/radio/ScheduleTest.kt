/*
 * Unit tests on plain strings for grid parsing, for reading times as minutes and for completing a
 * day with filler slots.
 */
package fr.dallarix.radio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest {
    /**
     * Builds a slot from a time range alone, with a title derived from it and empty values for the
     * other fields.
     */
    private fun slot(time: String) = ProgramSlot(time, "Émission $time", "", "")

    @Test fun parseSortsSlotsReadsMidnightEndsAndDescribesTitles() {
        // Mixes an en dash, a 0h00 end, a line whose day is not known, a blank line and a second
        // Mardi line, which is merged into the first.
        val grid = parseRadioSchedule(
            "Mardi: British Connection 22h00 - 0h00 bc.png, Platine Collector 9h00 – 11h00 pc.png\n" +
                "Radio: Autre 8h00 - 9h00 x.png\n\nMardi: Inconnue 12h00 - 13h00 i.png"
        )
        val mardi = grid.getValue("Mardi")
        // The slots come back sorted by start time, and 22h00 - 0h00 is read as ending at 24:00.
        assertEquals(listOf("9:00 - 11:00", "12:00 - 13:00", "22:00 - 24:00"), mardi.map { it.time })
        assertEquals("Le rock et la pop made in UK.", mardi.last().description)
        // A title with no known description gets the generic one.
        assertEquals("Votre rendez-vous musical sur Onde Alpine FM.", mardi[1].description)
        assertEquals("https://ondealpine.example/images/pc.png", mardi[0].image)
        assertTrue(grid.filterKeys { it != "Mardi" }.values.all { it.isEmpty() })
    }

    @Test fun parseRejectsAnUnreadableSlotAGridWithoutKnownDaysAndAnEmptyRange() {
        assertThrows(IllegalStateException::class.java) {
            parseRadioSchedule("Lundi: Matin 8h00 - 9h00 m.png, sans horaire")
        }
        // A grid with no known day name throws, and so does a range that ends before it starts.
        assertThrows(IllegalArgumentException::class.java) { parseRadioSchedule("Monday: Matin 8h00 - 9h00 m.png") }
        assertThrows(IllegalArgumentException::class.java) { parseRadioSchedule("Lundi: Matin 9h00 - 8h00 m.png") }
    }

    @Test fun programmeMinuteReadsBothFormsAndOnly24h00AsHour24() {
        assertEquals(1230, programmeMinute("20h30"))
        assertEquals(1230, programmeMinute(" 20:30 "))
        assertEquals(1440, programmeMinute("24:00"))
        // The input is passed as the failure message, so a failing case names itself.
        listOf("24:30", "25:00", "20h", "20:60", "midi").forEach { assertNull(it, programmeMinute(it)) }
    }

    @Test fun completeRadioDayFillsGapsUpToMidnightAndKeepsOverlaps() {
        val day = completeRadioDay(listOf(slot("08:00 - 10:00"), slot("09:00 - 11:00")))
        // Gaps 00:00 - 08:00 and 11:00 - 24:00 are filled, while the overlapping 09:00 - 11:00 is
        // kept unchanged.
        assertEquals(listOf("00:00 - 08:00", "08:00 - 10:00", "09:00 - 11:00", "11:00 - 24:00"), day.map { it.time })
        assertEquals(listOf("Rock Non-Stop", "Rock Non-Stop"), listOf(day.first().title, day.last().title))
        assertEquals("android_resource_logo", day.first().image)
        assertEquals(listOf("00:00 - 24:00"), completeRadioDay(emptyList()).map { it.time })
    }
}
