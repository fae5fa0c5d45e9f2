/*
 * Renders one instruction as a tappable card: a title, a wrapping row of trigger and status
 * badges, optional caption lines (suspension reason, override notice, last run, backfill
 * progress), then action buttons. Which captions and buttons appear is decided per instruction by
 * InstructionsLogic, and the busy flag disables every action except opening.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

// ─────────────────────────────────────────────────────────────────────────────
// <InstructionRow> — title, badge row, notices and action buttons

@Composable
fun InstructionRow(
    i: InstructionDto,
    busy: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onSuspend: () -> Unit,
    onResume: () -> Unit,
    onArchive: () -> Unit,
) {
    // The whole card calls onOpen, the same callback as the Ouvrir button, so a tap anywhere opens
    // the instruction.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null title renders as empty text instead of being skipped, so the title line is always
        // present.
        Text(
            i.title ?: "",
            color = KrmTheme.Gray.g900,
            style = KrmTheme.font(14.5, FontWeight.SemiBold),
        )

        // Each badge uses the DTO's own label first, then the T.label lookup; if both are null,
        // that badge is left out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            (i.triggerLabel ?: T.label("triggers", i.trigger))?.let { KrmBadge("info", it) }
            (i.statusLabel ?: T.label("statuses", i.status))?.let {
                KrmBadge(InstructionsLogic.statusTone(i.status), it)
            }
        }

        // The reason shows only when it is non-blank and isSuspended is true, so a leftover reason
        // on an active instruction stays hidden.
        i.suspendedReason?.takeIf { it.isNotBlank() && i.isSuspended }?.let {
            Text(it, color = KrmTheme.warning, style = KrmTheme.captionFont)
        }

        // listOfNotNull drops a missing overridden title, leaving the phrase alone; with title X
        // it reads the phrase, then « X ».
        i.overrides?.let { overrides ->
            val text = listOfNotNull(
                t("overrides_badge", "Remplace une consigne de la société"),
                overrides.title?.let { "« $it »" },
            ).joinToString(" ")
            Text(text, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
        }

        // remember keeps one lambda instance across recompositions, so lastRunText always receives
        // the same formatter object.
        val relative = remember { { iso: String -> relativeTime(iso) } }
        InstructionsLogic.lastRunText(T, i, relative)?.let {
            Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }

        InstructionsLogic.backfillProgress(T, i)?.let {
            Text(
                it,
                color = krmPrimary,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
        }

        // Ouvrir is always shown and never disabled; each other button appears only when its
        // InstructionsLogic check passes and is disabled while busy.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            TextButton(onClick = onOpen) { Text("Ouvrir") }
            if (InstructionsLogic.canEdit(i)) {
                TextButton(onClick = onEdit, enabled = !busy) { Text("Modifier") }
            }
            if (InstructionsLogic.canSuspend(i)) {
                TextButton(onClick = onSuspend, enabled = !busy) { Text("Suspendre") }
            }
            if (InstructionsLogic.canResume(i)) {
                TextButton(onClick = onResume, enabled = !busy) { Text("Réactiver") }
            }
            if (InstructionsLogic.canArchive(i)) {
                TextButton(onClick = onArchive, enabled = !busy) { Text("Archiver") }
            }
        }
    }
}
