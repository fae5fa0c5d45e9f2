/*
 * Shows one checklist entry in a row as a clickable status icon followed by its text, with
 * completed entries tinted muted and struck through. A tap flips the entry's completion flag in
 * the shared items list at once. It then launches updateChecklistItemDone on the given scope to
 * save the change, and that function restores the old flag and sets the error text if the save
 * throws.
 */
package com.renmefen.mobile.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ligne de check-list : icône d'état cliquable (bascule locale immédiate, puis
 * enregistrement en arrière-plan) et libellé, barré une fois fait.
 */
@Composable
internal fun RowScope.NoteChecklistRow(
    item: NoteChecklistDto,
    canEdit: Boolean,
    items: MutableState<List<NoteChecklistDto>>,
    scope: CoroutineScope,
    repo: NotesRepository?,
    noteId: Long,
    error: MutableState<String?>,
    store: AuthStore,
) {
    val icon = when {
        item.isCompleted -> Icons.Filled.CheckCircle
        else -> Icons.Filled.RadioButtonUnchecked
    }
    // When canEdit is false, clicks are ignored, but the icon still shows the current state.
    Icon(
        imageVector = icon,
        contentDescription = if (item.isCompleted) "Fait" else "À faire",
        tint = if (item.isCompleted) krmPrimary else KrmTheme.Gray.g400,
        modifier = Modifier
            .size(20.dp)
            .clickable(enabled = canEdit) {
                // The new value comes from the item snapshot passed to this row, not from
                // items.value; an entry shown unchecked gives newDone = true.
                val newDone = !item.isCompleted
                // Entries are matched by id, so only the tapped entry changes, and the list stays
                // as it is if no id matches. Assigning a new list triggers recomposition, so the
                // new state shows before the server answers.
                items.value = items.value.map { if (it.id == item.id) it.copy(isCompleted = newDone) else it }
                scope.launch {
                    // The same newDone is passed so that the failure path can write back !newDone.
                    // With a null repo, nothing is sent and the error is cleared.
                    updateChecklistItemDone(repo, noteId, item, newDone, store, error, items)
                }
            },
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) makes the text take the rest of the row width, and long content is cut to three
    // lines with an ellipsis.
    Text(
        item.content,
        color = if (item.isCompleted) KrmTheme.Gray.textMuted else KrmTheme.Gray.g900,
        style = KrmTheme.font(13.5),
        textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null,
        modifier = Modifier.weight(1f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
    )
}
