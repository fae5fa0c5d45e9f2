/*
 * Builds a ticket's info card and history list out of InfoLine rows, separated by KrmDivider lines
 * indented 46 dp. The card shows a header row, an assignee row and an optional schedule/cost row.
 * The history shows one row per event. The only interaction is the assignee tap, which writes to
 * the caller-owned assigning state.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ElementTicketInfoCard(
    ticket: ElementTicketDto,
    assigning: MutableState<Boolean>,
) {
    // Red only when the ticket is flagged overdue; a null flag counts as not overdue. Used only as
    // the tint of the due/cost row.
    val severityColor = if (ticket.isOverdue == true) KrmTheme.danger else KrmTheme.Gray.g600
    // The subtitle joins the reporter and the formatted report time; if nothing is left after
    // dropping nulls, it becomes null.
    InfoLine(
        Icons.AutoMirrored.Filled.Assignment,
        // Ticket number, type and priority, else a generic label.
        listOfNotNull(
            ticket.ticketNumber,
            ticket.typeLabel,
            ticket.priorityLabel,
        ).joinToString(" · ").ifBlank { "Ticket" },
        listOfNotNull(
            ticket.reportedBy?.name?.let { "signalé par $it" },
            fmtDateTime(ticket.reportedAt),
        ).joinToString(" · ").ifBlank { null },
    )
    KrmDivider(indent = 46.dp)
    // Assignee row: tap to change when authorized (can.assign).
    InfoLine(
        Icons.Filled.Person,
        ticket.assignee?.name ?: "Non assigné",
        if (ticket.can?.assign == true) "Assigné à · appuyer pour changer"
        else "Assigné à",
        onClick = if (ticket.can?.assign == true) ({
            // This only flips the caller's flag; the caller decides what to show next.
            assigning.value = true
        }) else null,
    )
    // The row appears only if at least one part exists, so the joined text is never empty. Both
    // costs are always formatted as EUR.
    if (ticket.dueDate != null
        || ticket.estimatedCost != null
        || ticket.actualCost != null
    ) {
        KrmDivider(indent = 46.dp)
        InfoLine(
            Icons.Filled.Event,
            listOfNotNull(
                ticket.dueDate?.let { "Échéance " + fmtDate(it) },
                ticket.estimatedCost
                    ?.let { "estimé " + docFmtMoney(it, "EUR") },
                ticket.actualCost
                    ?.let { "réel " + docFmtMoney(it, "EUR") },
            ).joinToString(" · "),
            tint = severityColor,
        )
    }
}

/** Historique du ticket : un événement par ligne (description ou commentaire, auteur, date). */
@Composable
internal fun ElementTicketHistory(history: List<ElementTicketHistoryDto>) {
    // The title falls back from description to comment to event type to "Événement". The comment
    // goes into the subtitle only when a description took the title, so it is never shown twice.
    // Example: description null, comment "ok" gives the title "ok" and a subtitle of just the user
    // and date.
    history.forEachIndexed { i, h ->
        InfoLine(
            Icons.Filled.Event,
            h.description ?: h.comment ?: h.eventType ?: "Événement",
            listOfNotNull(h.user?.name, fmtDateTime(h.createdAt), h.comment?.takeIf { h.description != null })
                .joinToString(" · ").ifBlank { null },
            tint = KrmTheme.Gray.g500,
        )
        // Dividers go only between rows, so an empty list draws nothing.
        if (i < history.size - 1) KrmDivider(indent = 46.dp)
    }
}
