/*
 * Draws a list of review decisions as one card, with one tappable block per decision and indented
 * dividers between blocks. Each block shows a title taken from the mail subject or else the
 * instruction title, then a status badge with the decider's name and relative age, then an
 * optional quoted note. ReviewTexts supplies the status label when the decision has none, and
 * ReviewsLogic picks the badge tone. Tapping a block opens the review route built from the
 * decision's uuid.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Section « Décisions »
 * : carte regroupant les décisions avec pastille de statut (KrmBadge), auteur de la décision
 * & âge, et citation de la note entre guillemets « … ».
 */
internal class ReviewDecisionsItem(
    private val decisions: List<ReviewDecisionDto>,
    private val nav: NavController,
    private val tx: ReviewTexts,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so a caller invokes this object directly
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The card has no padding and each block adds its own, so the tappable area spans the full
        // card width. An empty decision list gives an empty card.
        KrmCard(padding = 0.dp) {
            decisions.forEachIndexed { idx, d ->
                val openable = d.uuid != null
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = openable) {
                            nav.navigate("jules_review/${d.uuid}")
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // titre : objet de la review (ligne dédiée, n'empiète pas sur la pastille)
                    Text(
                        d.mail?.subject ?: d.instruction?.title ?: "",
                        style = KrmTheme.font(13.5, FontWeight.SemiBold),
                        color = KrmTheme.Gray.g900, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (d.statusLabel ?: tx.status(d.status))?.let {
                            KrmBadge(ReviewsLogic.statusTone(d.status), it)
                        }
                        // A blank relative time counts as absent, so a name alone shows with no
                        // dangling " · " separator.
                        val ago = d.decidedAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }
                        // With neither a name nor an age, an empty caption is still laid out.
                        Text(listOfNotNull(d.decidedBy?.name, ago).joinToString(" · "),
                            style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                    d.note?.takeIf { it.isNotBlank() }?.let {
                        Text("« $it »", style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                    }
                }
                // Dividers go only between entries, so three decisions give two dividers.
                if (idx < decisions.lastIndex) KrmDivider(indent = 12.dp)
            }
        }
    }
}
