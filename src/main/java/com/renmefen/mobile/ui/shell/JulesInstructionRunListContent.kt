/*
 * Emits one row per instruction run directly into the caller's Column, adding no container of its
 * own. Each row shows a status badge, the run's age, a summary and a mail subject. A row is
 * tappable only when InstructionsLogic.runLink yields a link, which openRunLink then opens with
 * the navigation controller, context and session.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/* Displays the instruction execution history (runs) for an instruction. */
@Composable
internal fun ColumnScope.JulesInstructionRunListContent(
    runs: List<InstructionRunDto>,
    nav: NavController,
    ctx: Context,
    session: SessionStore.Session,
) {
    runs.forEachIndexed { i, r ->
        val link = InstructionsLogic.runLink(r)
        // Without a link the row gets a plain Modifier, so it takes no taps and gives no click
        // feedback.
        val linkMod = if (link != null) Modifier.clickable { openRunLink(nav, ctx, session, link) } else Modifier
        Column(
            Modifier.fillMaxWidth().then(linkMod).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A label sent with the run wins; otherwise the status is looked up in the
                // run_statuses table, and the badge is left out when neither gives a label.
                val statusLabel = r.statusLabel ?: T.label("run_statuses", r.status)
                if (statusLabel != null) KrmBadge(runTone(r.status), statusLabel)
                Text(
                    r.createdAt?.let { relativeTime(it) } ?: "",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                )
            }
            // The same link check colours the summary in the primary colour, so tappable rows
            // stand apart from plain ones.
            if (!r.summary.isNullOrBlank()) Text(
                r.summary!!,
                style = KrmTheme.font(13.5),
                color = if (link != null) krmPrimary else KrmTheme.Gray.g800,
            )
            if (!r.mailSubject.isNullOrBlank()) Text(
                r.mailSubject!!,
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Dividers go only between rows: with three runs, indexes 0 and 1 get one and the last
        // gets none.
        if (i < runs.lastIndex) KrmDivider(indent = 14.dp)
    }
}
