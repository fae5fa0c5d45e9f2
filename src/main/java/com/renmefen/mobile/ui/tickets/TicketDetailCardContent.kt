/*
 * Renders the body of a ticket's header card from one TicketDetail and an accent color. It shows
 * the subject, a row of status, priority and type badges, labelled meta lines for the people and
 * dates involved, a star rating and a scrolling strip of tags. Each optional field is either
 * dropped or replaced by a placeholder when it is null or blank, so nothing else has to be
 * prepared before invoke runs.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme

/** Card content for the header card: subject, badges, meta lines, tags. */
internal class TicketDetailCardContent(
    private val detail: TicketDetail,
    private val primary: Color,
) {
    @Composable
    operator fun invoke(krmCard: ColumnScope) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            detail.subject?.takeIf { it.isNotBlank() } ?: "Sans sujet",
            style = KrmTheme.font(17, FontWeight.Bold),
            color = KrmTheme.Gray.g900,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label prefers the statusLabel sent with the ticket and falls back to
            // ticketStatusLabel when that is null or blank; the domain and key arguments are
            // derived from the raw status.
            KrmBadge(detail.status,
                detail.statusLabel?.takeIf { it.isNotBlank() } ?: ticketStatusLabel(detail.status),
                domain = "ticket_status", key = ticketStatusKey(detail.status))
            // The first argument is the key mapped by ticketPriorityKey rather than the raw
            // priority, with the same label fallback as the status badge.
            KrmBadge(ticketPriorityKey(detail.priority),
                detail.priorityLabel?.takeIf { it.isNotBlank() } ?: ticketPriorityLabel(detail.priority))
            if (!detail.type.isNullOrBlank()) {
                // Appears only when a type is set, and always passes the fixed "draft" first
                // argument whatever the type is.
                KrmBadge("draft", ticketTypeLabel(detail.type))
            }
        }

        // Customer
        detail.customer?.let { customer ->
            MetaLine("Client", listOfNotNull(
                customer.name?.takeIf { it.isNotBlank() },
                customer.email?.takeIf { it.isNotBlank() },
                customer.phone?.takeIf { it.isNotBlank() })
                .joinToString(" · ").ifBlank { "—" })
        }
        // Always rendered, unlike service and category, which disappear when blank.
        MetaLine("Assigné à", detail.assigneeName?.takeIf { it.isNotBlank() } ?: "Non assigné")
        detail.department?.takeIf { it.isNotBlank() }?.let { MetaLine("Service", it) }
        detail.category?.takeIf { it.isNotBlank() }?.let { MetaLine("Catégorie", it) }
        // Joins the formatted date and "via <channel label>" with a space; if both are blank, the
        // line still shows with an empty value.
        MetaLine(
            "Créé le",
            listOfNotNull(
                ticketFmtDateTime(detail.createdAt).takeIf { it.isNotBlank() },
                detail.channel?.takeIf { it.isNotBlank() }
                    ?.let { "via ${ticketChannelLabel(it)}" })
                .joinToString(" ")
        )
        // Unlike the customer line, which falls back to "—", this line is skipped entirely when
        // name, email and phone are all blank.
        detail.requester?.let { requester ->
            val line = listOfNotNull(
                requester.name?.takeIf { it.isNotBlank() },
                requester.email?.takeIf { it.isNotBlank() },
                requester.phone?.takeIf { it.isNotBlank() })
                .joinToString(" · ")
            if (line.isNotBlank()) MetaLine("Demandeur", line)
        }
        // Inline CSAT line — stars + optional comment.
        detail.satisfaction?.rating?.let { rating ->
            val stars = rating.coerceIn(0, 5)
            // The rating is clamped to 0..5 first so neither repeat count goes negative; a rating
            // of 7 gives five filled stars and no empty ones, and 3 gives ★★★☆☆.
            val filled = "★".repeat(stars)
            val empty = "☆".repeat(5 - stars)
            val comment = detail.satisfaction.comment?.takeIf { it.isNotBlank() }
            // A non-blank comment is appended after a middle dot inside guillemets.
            val text = filled + empty + (comment?.let { " · « $it »" } ?: "")
            MetaLine("Satisfaction", text)
        }

        if (detail.tags.isNotEmpty()) {
            // Scrolls sideways so a long tag list stays on one line; rememberScrollState keeps the
            // offset across recompositions.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each tag is prefixed with # and drawn as a rounded pill on a soft tint of the
                // accent color.
                detail.tags.forEach { tag ->
                    Text(
                        "#$tag",
                        color = primary,
                        style = KrmTheme.font(12, FontWeight.Medium),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(KrmTheme.soft(primary))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
        }
    }
    }
}
