/*
 * Renders project tasks as a horizontally scrolling kanban board with one fixed-width column per
 * status key, where ProjectKanbanLogic derives the keys from the offered statuses and the statuses
 * the tasks carry. ProjectTaskKanban groups tasks by column and scrolls once to the column picked
 * by ProjectKanbanLogic.initialColumn. It then builds a KanbanTaskCard for each task, passing the
 * neighbouring column keys. Cards never change a task themselves: chevrons and the status menu
 * report a target key through onMove, and onOpen opens the task. The caller marks an in-flight
 * move with busyTask, which shows a spinner on that card and blocks moves on all cards until it
 * returns to null.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate

/** Kanban des tâches : une colonne par statut (tirée des statuts offerts et de ceux
 *  des tâches), avec compte + cartes (titre, assigné, échéance). Déplacement par
 *  chevrons (colonne voisine) ou via le menu statut de la carte. */
@Composable
fun ProjectTaskKanban(
    tasks: List<ProjectTask>,
    offered: List<Pair<String, String>>,
    busyTask: Long?,
    canMove: (ProjectTask) -> Boolean,
    onMove: (ProjectTask, target: String) -> Unit,
    onOpen: (ProjectTask) -> Unit,
) {
    // Only the keys are kept here; the display labels stay in offered and are looked up by
    // columnLabel.
    val offeredKeys = offered.map { it.first }
    // Recomputed on every recomposition from the current tasks, so a status that only a task
    // carries still gets its own column.
    val columns = ProjectKanbanLogic.columnKeys(offeredKeys, tasks.map { it.status })
    // Défile horizontalement jusqu'à la colonne initiale.
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Keyed on Unit, so this runs once when the board enters composition; later changes to tasks
    // or columns do not scroll again.
    LaunchedEffect(Unit) {
        val initial = ProjectKanbanLogic.initialColumn(columns, tasks.groupingBy { it.status }.eachCount())
        if (initial > 0) {
            // 272dp de largeur + 10dp d'espacement par colonne.
            val px = with(density) { (initial * 282).dp.roundToPx() }
            scroll.scrollTo(px)
        }
    }
    // Colonnes de largeur fixe qui défilent horizontalement.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        columns.forEach { status ->
            val col = tasks.filter { it.status == status }
            val columnShape = RoundedCornerShape(12.dp)
            Column(
                modifier =
                    Modifier
                        .width(272.dp)
                        .background(KrmTheme.Gray.g100, columnShape)
                        .border(1.dp, KrmTheme.border, columnShape)
                        .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 2.dp)
                        .semantics(mergeDescendants = true) {
                            // Merged semantics make the header read as one phrase, label then
                            // count, instead of separate badge and number nodes.
                            contentDescription = "${columnLabel(offered, status)}, ${col.size} tâche(s)"
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge colour is keyed on the raw status, while its text comes from
                    // columnLabel.
                    KrmBadge(status, columnLabel(offered, status), domain = "project_task_status")
                    Spacer(Modifier.weight(1f))
                    Text("${col.size}", color = KrmTheme.Gray.g500, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                }
                // An empty column still renders with a placeholder, so every status keeps its
                // place and its neighbours stay reachable by chevron.
                if (col.isEmpty()) {
                    Text(
                        "Aucune tâche",
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                        color = KrmTheme.Gray.textMuted,
                        style = KrmTheme.captionFont,
                    )
                }
                // back and next below come from neighbor with -1 and +1; a null result disables
                // that chevron on the card.
                col.forEach { t ->
                    KanbanTaskCard(
                        t = t,
                        busy = busyTask == t.id,
                        // Verrou global : tant qu'une carte est occupée, aucune n'est déplaçable.
                        movable = busyTask == null && canMove(t),
                        back = ProjectKanbanLogic.neighbor(t.status, -1, columns, offeredKeys),
                        next = ProjectKanbanLogic.neighbor(t.status, +1, columns, offeredKeys),
                        offered = offered,
                        label = { columnLabel(offered, it) },
                        onMove = { onMove(t, it) },
                        onOpen = { onOpen(t) },
                    )
                }
            }
        }
    }
}

/**
 * The offered label wins; taskStatusLabel is the fallback for statuses that only tasks carry.
 */
private fun columnLabel(offered: List<Pair<String, String>>, status: String): String =
    offered.firstOrNull { it.first == status }?.second ?: taskStatusLabel(status)

@Composable
private fun KanbanTaskCard(
    t: ProjectTask,
    busy: Boolean,
    movable: Boolean,
    back: String?,
    next: String?,
    offered: List<Pair<String, String>>,
    label: (String) -> String,
    onMove: (String) -> Unit,
    onOpen: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Lateness counts only for statuses other than done or cancelled. take(10) keeps the
    // yyyy-MM-dd part of an ISO date-time. A null or unparsable date throws inside runCatching and
    // yields false. A task due today is not late, since isBefore is strict.
    val late = t.status != "done" && t.status != "cancelled" &&
        runCatching { LocalDate.parse(t.dueDate?.take(10)).isBefore(LocalDate.now()) }.getOrDefault(false)
    // Controls whether the status menu is open; it is remembered per card.
    var menu by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(KrmTheme.cardBackground, shape)
            .border(1.dp, KrmTheme.border, shape),
    ) {
        // Clic sur l'intérieur de la carte => ouvrir la fiche tâche.
        Column(
            Modifier.fillMaxWidth().clickable(onClickLabel = "Ouvrir la tâche") { onOpen() }
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(t.title ?: "Tâche", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium), maxLines = 3, overflow = TextOverflow.Ellipsis)
            val who = t.assignee?.name
            // When docFmtDate returns null, the due part is dropped and only the assignee can
            // show.
            val due = docFmtDate(t.dueDate)?.let { if (late) "en retard ($it)" else "échéance $it" }
            // Joins assignee and due text with " · "; when both are absent the string is empty and
            // the line below is skipped.
            val meta = listOfNotNull(who, due).joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = if (late) KrmTheme.danger else KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Chevrons vers les colonnes voisines, menu statut au centre.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // back?.let still guards the call, although the button is already disabled when back
            // is null.
            IconButton(onClick = { back?.let(onMove) }, enabled = movable && back != null) {
                // The tint follows the same condition as enabled, so a greyed chevron is also
                // inert.
                Icon(Icons.Filled.ChevronLeft, if (back != null) "Reculer vers « ${label(back)} »" else "Reculer", tint = if (movable && back != null) krmPrimary else KrmTheme.Gray.g300)
            }
            Spacer(Modifier.weight(1f))
            Box(contentAlignment = Alignment.TopStart) {
                // While this card is busy, the spinner replaces the clickable badge, so the menu
                // cannot be reopened during a move.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = krmPrimary, strokeWidth = 2.dp)
                } else {
                    Box(
                        Modifier.clip(CircleShape)
                            .clickable(enabled = movable, onClickLabel = "Changer le statut") { menu = true }
                            .padding(horizontal = 6.dp, vertical = 10.dp),
                    ) { KrmBadge(t.status, taskStatusLabel(t.status), domain = "project_task_status") }
                }
                // The menu is declared beside the spinner or badge inside the Box, so it anchors
                // at the status area either way.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    offered.forEach { (key, lab) ->
                        DropdownMenuItem(
                            text = { Text(lab) },
                            onClick = { menu = false; if (key != t.status) onMove(key) },
                            leadingIcon = if (key == t.status) ({ Icon(Icons.Filled.ArrowForward, null, tint = krmPrimary) }) else null,
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // This mirrors the back chevron, using the next neighbour key.
            IconButton(onClick = { next?.let(onMove) }, enabled = movable && next != null) {
                Icon(Icons.Filled.ChevronRight, if (next != null) "Avancer vers « ${label(next)} »" else "Avancer", tint = if (movable && next != null) krmPrimary else KrmTheme.Gray.g300)
            }
        }
    }
}
