/*
 * Draws a list of project milestones, one row each, with an icon, a name, a dated status line and
 * a colour for done, late or pending. It never completes, edits or creates a milestone itself.
 * Instead its buttons write into the caller-owned state holders: confirmMilestone receives the
 * milestone to complete, and milestoneEdit receives true paired with the milestone to edit, or
 * null to create one. The caller must read those holders and clear them afterward.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

internal class MilestoneItemContent(
    val milestones: List<ProjectMilestone>,
    val msCreate: Boolean,
    val scope: LazyItemScope,
    val completeRoute: Boolean,
    val canComplete: Boolean,
    val msUpdate: Boolean,
    val full: Boolean,
    val confirmMilestone: MutableState<ProjectMilestone?>,
    val busyAction: MutableState<Boolean>,
    val milestoneEdit: MutableState<Pair<Boolean, ProjectMilestone?>?>
) {
    @Composable
    operator fun invoke() {
        // A milestone counts as done when its flag is true or it has a completion time, so a null
        // flag with no completedAt is still pending.
        milestones.forEachIndexed { i, ms ->
            val done = ms.done == true || ms.completedAt != null
            // Overdue when the due date is before today; a missing or unparseable date counts as not late
            val late = !done && runCatching {
                // Only the first ten characters are parsed, so a date-time string is reduced to
                // its date part.
                LocalDate.parse(ms.dueDate?.take(10)).isBefore(LocalDate.now())
            }.getOrDefault(false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // When docFmtDate returns null, a done milestone shows "Terminé" and any other
                    // milestone shows no subtitle.
                    ProjLine(
                        if (done) Icons.Filled.CheckCircle else Icons.Filled.Flag, ms.name ?: "Jalon",
                        docFmtDate(ms.dueDate)?.let { if (done) "Terminé · prévu le $it" else if (late) "En retard — prévu le $it" else "Prévu le $it" }
                            ?: if (done) "Terminé" else null,
                        if (done) KrmTheme.success else if (late) KrmTheme.danger else KrmTheme.Gray.g500
                    )
                }
                // Completing needs an unfinished milestone, the complete route, the permission
                // check and an id. The button stays disabled while busyAction is true.
                if (!done && completeRoute && ms.allows("complete", canComplete) && ms.id != null) TextButton(onClick = {
                    confirmMilestone.value = ms
                }, enabled = !busyAction.value) { Text("Marquer le jalon comme terminé", style = MaterialTheme.typography.bodySmall) }
                // Editing also needs the full mode and an id.
                if (ms.allows("update", msUpdate) && full && ms.id != null) IconButton(onClick = { milestoneEdit.value = true to ms }) {
                    Icon(Icons.Filled.Edit, "Modifier le jalon", modifier = Modifier.size(18.dp))
                }
            }
            // Dividers go only between rows, so three milestones get two dividers.
            if (i < milestones.lastIndex) KrmDivider(indent = 46.dp)
        }
        if (msCreate) {
            // The divider is skipped when the list is empty, so the add button never sits under a
            // bare line.
            if (milestones.isNotEmpty()) KrmDivider()
            Box(Modifier.padding(10.dp)) {
                // A null milestone in the pair means a new one is being created.
                KrmSecondaryButton("Ajouter un jalon", icon = Icons.Filled.Add, onClick = { milestoneEdit.value = true to null })
            }
        }
    }
}
