/*
 * Renders one instruction-review row that navigates to the review's detail route when tapped, and
 * lays out a checkbox or spacer, subject, sender and time line, badges, a recalculated notice and
 * a summary. Selection lives in the caller's MutableState set of uuids. The checkbox replaces that
 * set with a copy that has this review's uuid added or removed, so every card given the same state
 * feeds one shared selection. Labels come from ReviewTexts, and any that resolve to null are left
 * out.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

internal class JulesInstructionReviewCardContent(
    private val nav: NavController,
    private val review: InstructionReviewDto,
    private val selected: MutableState<Set<String>>,
    private val texts: ReviewTexts,
) {
    @Composable
    fun Render(scope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(nav, review) { { nav.navigate("jules_review/${review.uuid}") } })
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (ReviewsLogic.selectable(review)) {
                val checked = selected.value.contains(review.uuid)
                // Assigning a new Set, not mutating the old one, is what lets Compose see the
                // change. Adding a uuid that is already present leaves the set unchanged.
                Checkbox(
                    checked = checked,
                    onCheckedChange = remember(review) { { on: Boolean -> selected.value = if (on) selected.value + review.uuid else selected.value - review.uuid } },
                )
            } else {
                // Keeps the text column aligned with selectable rows
                Box(modifier = Modifier.width(48.dp))
            }
            // weight(1f) gives the text column whatever width is left after the 48dp checkbox or
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    ReviewsLogic.subject(review),
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                    color = KrmTheme.Gray.g900,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Example: sender "ops" with a relative time of "2h" gives "ops · 2h". A blank
                // time is dropped, leaving "ops", and if both are missing the result is empty and
                // the line is hidden.
                val meta = listOfNotNull(
                    review.mail?.from,
                    review.mail?.receivedAt?.let(::relativeTime)?.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (meta.isNotEmpty()) {
                    Text(
                        meta,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A statusLabel on the review takes precedence over the text looked up from
                // status. If both are null, no status badge is shown.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    (review.statusLabel ?: texts.status(review.status))?.let { label ->
                        KrmBadge(status = ReviewsLogic.statusTone(review.status), label = label)
                    }
                    // hasRemove is a nullable Boolean, and null counts as false here, as it does
                    // for recalculated below.
                    if (review.hasRemove == true) {
                        texts.kind("remove")?.let { label ->
                            KrmBadge(status = "rejected", label = label)
                        }
                    }
                }
                if (review.recalculated == true) {
                    texts.find("recalculated")?.let { label ->
                        Text(label, style = KrmTheme.captionFont, color = KrmTheme.warning)
                    }
                }
                // A null or blank summary shows nothing, so no empty caption takes up space.
                review.summary?.takeIf { it.isNotBlank() }?.let { summary ->
                    Text(
                        summary,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g600,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
