package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.DayEvent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Logique pure du planning : badges, couleurs, titres et occurrences par jour.
 * Aucune dépendance Android/UI.
 */
object PlanningLogic {

    /**
     * A non-null type outside this set is coloured gray by colorHex.
     */
    private val KNOWN_TYPES = setOf("leave", "task", "appointment", "event", "intervention", "absence_paie")
    const val ABSENCE_PAIE = "absence_paie"
    const val PAIE_GRAY = "#64748b"
    const val PAIE_BADGE = "Paie"

    // ── Titre d'en-tête ("Semaine du 1 au 7 juin 2026") ──
    private val longDayF = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)
    private val monthF = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.FRENCH)
    private val dayNumF = DateTimeFormatter.ofPattern("d", Locale.FRENCH)
    private val dayTitleF = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    private val dayMonthF = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
    private val dayMonthYearF = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

    private fun upperFirst(s: String) =
        s.replaceFirstChar { it.uppercase(Locale.ROOT) }

    /** Date "aujourd'hui" dans le fuseau donné (fuseau système si absent ou invalide). */
    fun today(timezone: String?, now: Instant = Instant.now()): LocalDate {
        // A blank or unparseable zone id falls back to the system zone and does not throw.
        val zone = timezone?.takeIf { it.isNotBlank() }
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()
        return now.atZone(zone).toLocalDate()
    }

    fun title(period: PlanningPeriod, start: LocalDate): String = when (period) {
        PlanningPeriod.DAY -> upperFirst(start.format(longDayF))
        PlanningPeriod.MONTH -> upperFirst(start.format(monthF))
        PlanningPeriod.WEEK -> {
            val end = period.end(start)
            // The month is repeated only when the week crosses months, e.g. "Semaine du 29 juin au
            // 5 juillet 2026". The year appears only on the end date.
            val from = if (start.month == end.month) start.format(dayNumF) else start.format(dayMonthF)
            "Semaine du $from au ${end.format(dayMonthYearF)}"
        }
    }

    fun dayTitle(d: LocalDate): String = upperFirst(d.format(dayTitleF))

    // ── Heures (extraction SANS conversion de fuseau) ──

    /** "09:00" depuis "2026-06-01T09:00:00+02:00" ; null si date seule. */
    fun time(s: String?): String? {
        val v = s?.trim() ?: return null
        // A length of at least 16 makes substring(11, 16) safe. Any offset is ignored, so
        // "…T09:00:00+02:00" gives "09:00" as written.
        if (v.length < 16 || (v[10] != 'T' && v[10] != ' ')) return null
        val t = v.substring(11, 16)
        return if (t[2] == ':') t else null
    }

    /**
     * Only the first 10 characters are parsed as an ISO date. Unparseable input gives null.
     */
    private fun day(s: String?): LocalDate? = s?.trim()?.takeIf { it.length >= 10 }
        ?.let { runCatching { LocalDate.parse(it.substring(0, 10)) }.getOrNull() }

    /** Libellé d'heure d'une occurrence. */
    fun timeLabel(o: PlanningOccurrence): String {
        val e = o.event
        val start = time(e.start)
        if (e.allDay == true || start == null) return "Journée"
        val end = time(e.end)
        return when {
            // Multi-jours : 1er → début, dernier → fin, milieu → journée.
            o.rank != null && o.total != null -> when {
                o.rank == 1 -> "Dès $start"
                // The last day shows "Jusqu'à" only when an end time exists. Otherwise it falls
                // back to "Journée".
                o.rank == o.total && end != null -> "Jusqu'à $end"
                else -> "Journée"
            }
            // Equal start and end times show a single time.
            end != null && end != start -> "$start – $end"
            else -> start
        }
    }

    /** L'occurrence est en lecture seule (absence de paie). */
    fun isReadOnly(e: DayEvent): Boolean = e.type == ABSENCE_PAIE

    /** Couleur de fond de la pastille (hex) ; null sinon. */
    fun colorHex(e: DayEvent): String? = when {
        // An explicit colour wins, even for pay absences.
        !e.color.isNullOrBlank() -> e.color
        e.type == ABSENCE_PAIE -> PAIE_GRAY
        // Known types without a colour return null.
        e.type != null && e.type !in KNOWN_TYPES -> PAIE_GRAY
        else -> null
    }

    /** Badge texte éventuel (celui de l'événement en priorité, sinon "Paie" pour une absence de paie). */
    fun badge(e: DayEvent): String? {
        val b = e.badge
        if (!b.isNullOrBlank()) return b.trim()
        if (e.type == ABSENCE_PAIE) return PAIE_BADGE
        return null
    }

    /** Libellé du type. */
    fun typeLabel(type: String?): String = when (type) {
        "leave" -> "Congé"
        "task" -> "Tâche"
        "appointment" -> "Rendez-vous"
        "event" -> "Événement"
        "intervention" -> "Intervention"
        ABSENCE_PAIE -> "Absence (paie)"
        null, "" -> "Élément"
        else -> upperFirst(type.replace('_', ' '))
    }

    /** Ligne d'infos : heure · type · "jour i/n" pour le multi-jours. */
    fun detailLine(o: PlanningOccurrence): String {
        val parts = mutableListOf(timeLabel(o), typeLabel(o.event.type))
        if (o.rank != null && o.total != null) parts.add("jour ${o.rank}/${o.total}")
        return parts.joinToString(" · ")
    }

    // ── Occurrences par jour (multi-jours étalés) ──

    fun occurrences(events: List<DayEvent>, day: LocalDate): List<PlanningOccurrence> {
        val out = mutableListOf<PlanningOccurrence>()
        events.forEachIndexed { i, e ->
            val from = day(e.start) ?: return@forEachIndexed
            // A missing or earlier end collapses the event to its start day.
            val to = day(e.end)?.takeIf { !it.isBefore(from) } ?: from
            if (day.isBefore(from) || day.isAfter(to)) return@forEachIndexed
            val multi = to.isAfter(from)
            // From June 1 to June 3, June 2 gets rank 2 and total 3. The id uses the event's index
            // in the input list.
            out.add(PlanningOccurrence(
                id = "$day-$i",
                event = e,
                rank = if (multi) (ChronoUnit.DAYS.between(from, day).toInt() + 1) else null,
                total = if (multi) (ChronoUnit.DAYS.between(from, to).toInt() + 1) else null,
            ))
        }
        // "" sorts before "HH:mm", so all-day items come first and ties are ordered by title.
        return out.sortedWith(compareBy({ sortTime(it) }, { it.event.title ?: "" }))
    }

    /** Tri intra-jour : timés croissant, puis journée (suite de multi-jour d'abord). */
    private fun sortTime(o: PlanningOccurrence): String {
        if (o.event.allDay == true) return ""
        // Middle days sort with all-day items. The last day sorts as "00:00", before the day's
        // timed items.
        if (o.rank != null && o.rank!! > 1) return if (o.rank == o.total) "00:00" else ""
        return time(o.event.start) ?: ""
    }

    /** Jours de la fenêtre avec occurrences (month : jours non vides seulement ; week/day : tous). */
    fun groups(
        period: PlanningPeriod,
        start: LocalDate,
        events: List<DayEvent>,
    ): List<Pair<LocalDate, List<PlanningOccurrence>>> {
        val days = period.days(start).map { it to occurrences(events, it) }
        // Only the month view drops empty days.
        return if (period == PlanningPeriod.MONTH) days.filterNot { it.second.isEmpty() } else days
    }
}
