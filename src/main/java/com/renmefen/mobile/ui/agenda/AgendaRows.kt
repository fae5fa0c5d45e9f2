package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

/** Ligne de la liste d'agenda : en-tête de jour ou événement. */
sealed class AgendaRow {
    data class Header(val date: LocalDate) : AgendaRow()
    data class Event(val item: AgendaItem) : AgendaRow()
}

/** Aplatit les événements groupés par jour : chaque jour, son en-tête puis ses événements. */
internal fun buildAgendaRows(byDay: List<Pair<LocalDate, List<AgendaItem>>>, today: LocalDate): List<AgendaRow> =
    byDay.flatMap { (day, events) -> listOf(AgendaRow.Header(day)) + events.map { AgendaRow.Event(it) } }

/** En-tête d'un jour, préfixé « Aujourd'hui » pour le jour courant. */
@Composable
internal fun AgendaDayHeader(day: LocalDate, today: LocalDate) {
    val head = day.format(dayFmt).replaceFirstChar { it.uppercase() }
    Text(
        if (day == today) "Aujourd'hui · $head" else head,
        Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
        style = KrmTheme.font(13, FontWeight.SemiBold),
        color = KrmTheme.Gray.g500,
    )
}
