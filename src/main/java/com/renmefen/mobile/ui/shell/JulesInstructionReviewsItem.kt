/*
 * Renders one instruction review as a vertical stack of up to eight rows inside a lazy list item,
 * 4 dp apart. Each row appears only when its data is present. Wording comes from the supplied
 * ReviewTexts, except the subject and badge tone, which come from ReviewsLogic. Meta and decision
 * lines join whichever parts exist with a middle dot.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Holds the review and its label source, and renders them as a composable when invoked.
 */
private class JulesInstructionReviewsItem(
    private val dto: InstructionReviewDto,
    private val texts: ReviewTexts,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Row 1: Subject
                Text(
                    text = ReviewsLogic.subject(dto),
                    style = KrmTheme.headingFont,
                    color = KrmTheme.Gray.g900,
                )

                // Row 2: Mail meta
                val fromPart = dto.mail?.from
                // A relative time that comes back blank is dropped, so the line never ends with a
                // dangling separator.
                val datePart = dto.mail?.receivedAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }
                // For example, a sender "Ana" and a time "2h" give "Ana · 2h", and a lone sender
                // gives just "Ana". With neither part the result is empty and the row is skipped.
                val metaLine = listOfNotNull(fromPart, datePart).joinToString(" \u00b7 ")
                if (metaLine.isNotEmpty()) {
                    Text(
                        text = metaLine,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }

                // Row 3: Status badge
                val statusLabel = dto.statusLabel ?: texts.status(dto.status)
                // A label set on the review takes precedence over the texts lookup. If both are
                // null, no badge is shown.
                if (statusLabel != null) {
                    KrmBadge(status = ReviewsLogic.statusTone(dto.status), label = statusLabel)
                }

                // Row 4: Recalculated note
                if (dto.recalculated == true) {
                    // The note is shown only when the review is recalculated and the texts supply
                    // a non-null label.
                    texts.find("recalculated")?.let { recalcLabel ->
                        Text(
                            text = recalcLabel,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.warning,
                        )
                    }
                }

                // Row 5: Identical note
                if (dto.status == "identical") {
                    texts.find("identical")?.let { identicalLabel ->
                        Text(
                            text = identicalLabel,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g600,
                        )
                    }
                }

                // Row 6: Summary
                if (!dto.summary.isNullOrBlank()) {
                    Text(
                        text = dto.summary,
                        style = KrmTheme.bodyFont,
                        color = KrmTheme.Gray.g800,
                    )
                }

                // Row 7: Decided by/at
                val decidedByPart = dto.decidedBy?.name?.let { name ->
                    texts.find("decided_by")?.let { "$it $name" } ?: name
                }
                // The decider part is the "decided_by" label followed by the name, or the bare
                // name when that label is missing.
                val decidedAtPart = dto.decidedAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }
                val decidedLine = listOfNotNull(decidedByPart, decidedAtPart).joinToString(" \u00b7 ")
                if (decidedLine.isNotEmpty()) {
                    Text(
                        text = decidedLine,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }

                // Row 8: Decision note
                if (!dto.decisionNote.isNullOrBlank()) {
                    // Wraps the note in guillemets with inner spaces, so "ok" renders as "« ok »".
                    Text(
                        text = "\u00ab ${dto.decisionNote} \u00bb",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g600,
                    )
                }
            }
        }
    }
}
