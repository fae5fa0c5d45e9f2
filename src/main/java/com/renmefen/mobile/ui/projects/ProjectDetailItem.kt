/*
 * Renders one project as a card in a lazy list: optional code, name, status badges with priority,
 * a progress bar, and a line of counters. The only state it touches is the caller-owned
 * editingProgress flag, which a click on the progress row sets to true when canProgress holds. It
 * never sets the flag back to false. Labels shown to the user are French.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

/** Carte projet (code, nom, statut+priorité, progression éditable, compteurs). */
@Composable
internal fun LazyItemScope.ProjectDetailItem(
    detail: ProjectDetail,
    canProgress: Boolean,
    editingProgress: MutableState<Boolean>,
    primary: Color,
) {
    KrmCard(padding = 14.dp) {
            // ── Bloc descriptif (code, libellé)
            detail.code?.let { c ->
                Text(c, style = KrmTheme.font(12, FontWeight.SemiBold), color = KrmTheme.Gray.g500)
            }
            // A null name falls back to "Projet", and long names are cut after three lines with an
            // ellipsis.
            Text(
                text = detail.name ?: "Projet",
                style = KrmTheme.headingFont,
                color = KrmTheme.Gray.g900,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The raw status is passed as is, and its label and key are derived from that same
                // value, so all three always describe one status.
                KrmBadge(
                    detail.status,
                    projectStatusLabel(detail.status),
                    domain = "project_status",
                    key = projectStatusKey(detail.status),
                )
                // The archive badge is added next to the status badge, not in place of it.
                if (detail.isArchived) KrmBadge("inactive", "Archivé")
                // Priority text appears only when priorityLabelFr returns a non-null label.
                priorityLabelFr(detail.priority)?.let { pr ->
                    Text("Priorité $pr", style = KrmTheme.font(12), color = KrmTheme.Gray.g600)
                }
            }

            // ── Bloc progression : toujours visible ; un clic sur la ligne ouvre
            // la saisie seulement pour le rôle autorisé (`canProgress`).
            val progress = (detail.progress ?: 0).coerceIn(0, 100)
            Spacer(Modifier.height(10.dp))
            // The click handler is attached only when canProgress is true, so other roles get no
            // click or ripple. Clipping before clickable keeps the ripple inside the rounded
            // corners, and padding after it puts the vertical padding inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .then(if (canProgress) Modifier.clickable { editingProgress.value = true } else Modifier)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The value was clamped above, so the fraction stays between 0 and 1: null gives
                // 0, 130 gives 1, and 45 gives 0.45.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.weight(1f).height(6.dp).clip(CircleShape),
                    color = primary,
                    trackColor = KrmTheme.Gray.g100,
                )
                // The percentage takes the primary colour only when editing is allowed.
                Text("$progress %", style = KrmTheme.font(12.5, FontWeight.SemiBold), color = if (canProgress) primary else KrmTheme.Gray.g700)
            }

            // ── Bloc compteurs
            detail.counts?.let { c ->
                Spacer(Modifier.height(6.dp))
                // Tasks are shown even when the count is zero, but lots and milestones only when
                // above zero. For example, tasks=5, tasksDone=null, lots=0, milestones=2 gives
                // "0/5 tâche(s) terminée(s) · 2 jalon(s)". If every counter is missing, the spacer
                // and an empty text are still drawn.
                val parts = listOfNotNull(
                    c.tasks?.let { t -> "${c.tasksDone ?: 0}/$t tâche(s) terminée(s)" },
                    c.lots?.takeIf { it > 0 }?.let { "$it lot(s)" },
                    c.milestones?.takeIf { it > 0 }?.let { "$it jalon(s)" },
                )
                // On n'affiche que les compteurs disponibles.
                Text(parts.joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
    }
}
