/*
 * Draws the version history as compact rows in the caller's column, each with a header line, an
 * excerpt of the instruction text, and an author and date line. An empty list draws nothing.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

// ── Versions ───────────────────────────────────────────────
// Lignes compactes dans une KrmCard, séparées par un KrmDivider indenté aligné sur
// le texte. Une version = titre + début du contenu + auteur et date.
internal class JulesInstructionVersionList(
    private val versions: List<InstructionVersionDto>,
) {
    @Composable
    fun ColumnScope.Content() {
            versions.forEachIndexed { index, v ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // Missing parts are dropped before joining: version 3 titled "Relance" gives
                    // "v3 · Relance", a missing version gives just the title, and if both are null
                    // the header is an empty Text.
                    val head = listOfNotNull(v.version?.let { "v$it" }, v.title).joinToString(" · ")
                    Text(head, style = KrmTheme.font(13.5, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                    // Blank text is skipped; long text is cut to four lines and ends with an
                    // ellipsis.
                    v.instruction?.takeIf { it.isNotBlank() }?.let { text ->
                        Text(text, style = KrmTheme.captionFont, color = KrmTheme.Gray.g700, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    // changedBy may be a map with a "name" string or a plain string; any other
                    // shape gives null.
                    val changedBy = ((v.changedBy as? Map<*, *>)?.get("name") as? String) ?: v.changedBy as? String
                    // An empty relativeTime result becomes null, so the joined line has no stray
                    // separator.
                    val date = v.createdAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }
                    // When both author and date are missing, the whole line is omitted.
                    listOfNotNull(changedBy, date).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                }
                // Dividers go only between rows, never after the last one; the 14.dp indent
                // matches the rows' horizontal padding.
                if (index < versions.lastIndex) KrmDivider(indent = 14.dp)
            }
    }
}
