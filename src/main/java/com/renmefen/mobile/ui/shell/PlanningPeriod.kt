package com.renmefen.mobile.ui.shell

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Périodes de l'agenda. Semaine et mois suivent les semaines (à partir du
 * lundi) et mois calendaires.
 */
enum class PlanningPeriod(val key: String, val label: String) {
    DAY("day", "Jour"),
    WEEK("week", "Semaine"),
    MONTH("month", "Mois");

    /** Premier jour de la période contenant [date]. */
    fun start(date: LocalDate): LocalDate = when (this) {
        DAY -> date
        // A Monday stays as is; a Sunday goes back six days.
        WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        MONTH -> date.withDayOfMonth(1)
    }

    /** Dernier jour de la période à partir de son premier jour. */
    fun end(start: LocalDate): LocalDate = when (this) {
        DAY -> start
        WEEK -> start.plusDays(6)
        // Assumes start is the first of the month, as start() returns; the end is then that
        // month's last day, 28 to 31.
        MONTH -> start.plusMonths(1).minusDays(1)
    }

    /** Début de la période qui suit (ou précède) celle qui commence à [start]. */
    fun shifted(start: LocalDate, n: Long): LocalDate = when (this) {
        DAY -> start.plusDays(n)
        WEEK -> start.plusWeeks(n)
        MONTH -> start.plusMonths(n)
    }

    /** Les jours affichés sur la période, bornés à 32 par garde-fou. */
    fun days(start: LocalDate): List<LocalDate> {
        val last = end(start)
        val out = ArrayList<LocalDate>()
        var d = start
        // Periods from start() give at most 31 days, so the cap of 32 never cuts one short.
        while (!d.isAfter(last) && out.size < 32) {
            out.add(d)
            d = d.plusDays(1)
        }
        return out
    }

    /** Vrai si [date] tombe dans la période qui commence à [start]. */
    fun contains(date: LocalDate, start: LocalDate): Boolean =
        !date.isBefore(start) && !date.isAfter(end(start))

    companion object {
        // A null or unknown key falls back to MONTH.
        fun of(key: String?): PlanningPeriod = entries.firstOrNull { it.key == key } ?: MONTH
    }
}
