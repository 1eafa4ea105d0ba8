package fr.dallarix.radio

data class ProgramSlot(val time: String, val title: String, val description: String, val image: String)

/**
 * Structure des programmes hebdomadaires,
 * indexée par jour de la semaine.
 */
data class WeeklyProgrammes(
    val lundi: List<ProgramSlot>,
    val mardi: List<ProgramSlot>,
    val mercredi: List<ProgramSlot>,
    val jeudi: List<ProgramSlot>,
    val vendredi: List<ProgramSlot>,
    val samedi: List<ProgramSlot>,
    val dimanche: List<ProgramSlot>
)
