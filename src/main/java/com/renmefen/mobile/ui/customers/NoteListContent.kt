/*
 * Renders a customer's notes as rows showing title, content and a metadata line, with edit, pin
 * and delete controls, and adds an "add note" button at the end. Each control appears only when
 * its permission flag is set. The class implements a composable function type, so an instance can
 * be passed anywhere composable content is expected. All state it changes lives in MutableState
 * holders supplied by the caller. Opening a note sets noteEditState, pinning launches
 * pinNoteAction in the given scope straight away, and deleting only stores a confirmation message
 * with a suspend action in pendingDeleteState for the caller to run later.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Liste des notes + action "Ajouter une note".
internal class NoteListContent(
    private val notes: List<CustomerNote>,
    private val primary: androidx.compose.ui.graphics.Color,
    private val noteDelete: Boolean,
    private val noteCreate: Boolean,
    private val noteUpdate: Boolean,
    private val notePin: Boolean,
    private val reader: CustomerReadRepository?,
    private val mgr: CustomerManageRepository?,
    private val store: AuthStore,
    private val detail: CustomerDetail?,
    private val uuid: String,
    private val detailState: MutableState<CustomerDetail?>,
    private val tabCanState: MutableState<Map<String, Map<String, Boolean>>>,
    private val noteEditState: MutableState<Pair<Boolean, CustomerNote?>>,
    private val errorState: MutableState<String?>,
    private val pendingDeleteState: MutableState<Pair<String, suspend (CustomerManageRepository) -> Unit>?>,
    private val scope: CoroutineScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        notes.forEachIndexed { i, n ->
            // Ligne de note (padding start 14 / vertical 8).
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Contenu cliquable pour ouvrir la note (si update requis).
                Column(
                    Modifier.weight(1f).then(if (noteUpdate) Modifier.clickable { noteEditState.value = true to n } else Modifier),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The pin emoji is shown only when isPinned is exactly true, since null counts
                    // as unpinned, and a null title falls back to "Note". For example, a pinned
                    // note with no title reads "📌 Note". Alert-type notes use the danger colour.
                    Text(
                        listOfNotNull(if (n.isPinned == true) "📌" else null, n.title ?: "Note").joinToString(" "),
                        color = if (n.type == "alert") KrmTheme.danger else KrmTheme.Gray.g900,
                        style = KrmTheme.font(14, FontWeight.SemiBold),
                    )
                    // A null content emits no Text at all, so the title and the metadata line sit
                    // directly together.
                    n.content?.let {
                        // Capé à 4 lignes (ellipsis).
                        Text(it, color = KrmTheme.Gray.g700, style = KrmTheme.captionFont, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    // The type label is the second element of the first CUSTOMER_NOTE_TYPES pair
                    // whose first element matches n.type. Null parts are dropped before joining,
                    // so a private note with no author and an unknown type yields "date · privée".
                    val meta = listOfNotNull(
                        CUSTOMER_NOTE_TYPES.firstOrNull { t -> t.first == n.type }?.second,
                        n.createdBy?.name,
                        docFmtDate(n.createdAt),
                        if (n.isPrivate == true) "privée" else null,
                    ).joinToString(" · ")
                    Text(meta, color = KrmTheme.Gray.textMuted, style = KrmTheme.font(11))
                }
                // Épingle/désépingle.
                if (notePin) {
                    // When mgr is null the tap silently does nothing. Otherwise the pin coroutine
                    // runs in the caller's scope, so it outlives a single recomposition.
                    IconButton(
                        onClick = {
                            val r = mgr ?: return@IconButton
                            scope.launch {
                                pinNoteAction(r, detail, uuid, n, store, reader, detailState, tabCanState, errorState)
                            }
                        },
                    ) { PinNoteIcon(n, primary) }
                }
                // Tap poubelle → confirm AVANT suppression (mémorisée) ;
                // le DELETE + refresh ne partent qu'au confirm.
                if (noteDelete) {
                    // Nothing is deleted here; the suspend action, which takes the repository as
                    // its receiver, is stored with a prompt, and deleteNoteAction runs only when
                    // the caller invokes it. A null title gives empty quotes in the prompt.
                    IconButton(onClick = {
                        val nn = n
                        val action: suspend CustomerManageRepository.() -> Unit = {
                            deleteNoteAction(this, detail, uuid, nn, reader, store, detailState, tabCanState, errorState)
                        }
                        pendingDeleteState.value = "Supprimer la note « ${nn.title ?: ""} » ?" to action
                    }) { Icon(Icons.Filled.Delete, "Supprimer", tint = KrmTheme.danger) }
                }
            }
            // Dividers go only between rows. With three notes, they follow indices 0 and 1, and
            // none follows the last row.
            if (i < notes.lastIndex) KrmDivider(indent = 14.dp)
        }
        // Ajout d'une note (si create autorisé).
        if (noteCreate) {
            // The full-width divider separates the button from the list only when there is a list
            // above it.
            if (notes.isNotEmpty()) KrmDivider()
            Box(Modifier.padding(10.dp)) {
                // Pairing true with a null note signals creation rather than editing an existing
                // note.
                KrmSecondaryButton("Ajouter une note", onClick = { noteEditState.value = true to null }, icon = Icons.Filled.Add)
            }
        }
    }
}
