/*
 * Lists obligations as checkboxes, with optional add and delete controls and a dialog that
 * collects a note and a proof file. Every action goes through run, which launches a coroutine,
 * clears the error and calls onChanged on success, or shows the exception message. Toggling uses
 * onSave when given, otherwise AffaireRepository.toggleObligation for the current session.
 * Checking an obligation that requires proof opens the dialog instead of saving; unchecking always
 * saves at once.
 */
package com.renmefen.mobile.ui.affaires

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.KrmCheckboxRow
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSection
import com.renmefen.mobile.ui.components.KrmTextField
import kotlinx.coroutines.launch

/**
 * Obligations d'une affaire (ou d'un appel d'offres) : cocher (avec preuve si exigée), ajouter, supprimer.
 * Sans [onSave], le basculement passe par le dépôt des affaires. Toute modification appelle [onChanged].
 */
@Composable
fun AffaireObligationsSection(
    uuid: String,
    obligations: List<AffaireObligation>,
    canView: Boolean,
    onSave: (suspend (Long, Boolean, String?, UploadFile?) -> Unit)? = null,
    onAdd: (suspend (String, Boolean, String) -> Unit)?,
    onDelete: (suspend (Long) -> Unit)?,
    canAdd: Boolean,
    canDelete: Boolean,
    onChanged: suspend () -> Unit,
) {
    // Without view permission nothing is drawn.
    if (!canView) return
    val session = LocalAuthStore.current.session
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val proofFor = remember { mutableStateOf<AffaireObligation?>(null) }
    val label = remember { mutableStateOf("") }
    val due = remember { mutableStateOf("") }
    val requiresProof = remember { mutableStateOf(false) }
    // With no session, the default save does nothing and reports no error, so run still calls
    // onChanged.
    val save: suspend (Long, Boolean, String?, UploadFile?) -> Unit = onSave ?: { id, done, note, proof ->
        session?.let { AffaireRepository(it).toggleObligation(uuid, id, done, note, proof) }
    }
    fun run(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
                error.value = null
                // Runs after the error is cleared; if onChanged itself throws, its message is
                // shown.
                onChanged()
            } catch (e: Exception) {
                // Messageless exceptions get a generic text.
                error.value = e.message ?: "Action impossible."
            }
        }
    }
    KrmSection("Obligations") {
        error.value?.let { KrmErrorBanner(it) }
        if (obligations.isEmpty()) Text("Aucune obligation.")
        obligations.forEach { o ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Joins due date, with an overdue mark, the proof flag and the proof note;
                    // with none of them the subtitle is null.
                    val sub = listOfNotNull(
                        o.dueDate?.let { "Échéance $it" + if (o.isOverdue == true) " (en retard)" else "" },
                        "Preuve exigée".takeIf { o.requiresProof == true },
                        o.proofNote,
                    ).joinToString(" · ").ifEmpty { null }
                    // Only isDone == true shows as checked; null counts as not done.
                    KrmCheckboxRow(o.label ?: "Obligation", sub, o.isDone == true) { checked ->
                        // Une obligation à preuve se coche via la feuille de preuve.
                        if (checked && o.requiresProof == true) proofFor.value = o
                        else run { save(o.id, checked, null, null) }
                    }
                }
                // The delete icon needs both the flag and a callback.
                if (canDelete && onDelete != null) {
                    IconButton(onClick = { run { onDelete(o.id) } }) { Icon(Icons.Filled.Delete, "Supprimer") }
                }
            }
        }
        if (canAdd && onAdd != null) {
            KrmTextField("Nouvelle obligation", label.value, { label.value = it })
            KrmTextField("Échéance (AAAA-MM-JJ)", due.value, { due.value = it })
            KrmCheckboxRow("Preuve exigée", null, requiresProof.value) { requiresProof.value = it }
            // The label is trimmed and captured before launching. Inputs are cleared only after
            // onAdd succeeds, so a failure keeps them for retry. The due date is passed trimmed
            // even when empty.
            KrmPrimaryButton("Ajouter", enabled = label.value.isNotBlank(), onClick = {
                val l = label.value.trim()
                run {
                    onAdd(l, requiresProof.value, due.value.trim())
                    label.value = ""
                    due.value = ""
                    requiresProof.value = false
                }
            })
        }
    }
    // The dialog closes before the save starts; errors then show in the section banner.
    proofFor.value?.let { o -> ObligationProofDialog(o, onDismiss = { proofFor.value = null }) { note, proof ->
        proofFor.value = null
        run { save(o.id, true, note, proof) }
    } }
}

/** Preuve d'une obligation : note et fichier joint. */
@Composable
private fun ObligationProofDialog(o: AffaireObligation, onDismiss: () -> Unit, onConfirm: (String?, UploadFile?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf("") }
    val localError = remember { mutableStateOf<String?>(null) }
    val file: MutableState<PickedFile?> = remember { mutableStateOf(null) }
    // A cancelled pick returns null and is ignored; otherwise handlePickedUri reads the file in a
    // coroutine and reports problems in localError.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { handlePickedUri(context, uri, localError, file) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(o.label ?: "Obligation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                localError.value?.let { KrmErrorBanner(it) }
                KrmTextField("Note", note.value, { note.value = it }, singleLine = false)
                // Any file type can be chosen, and the button then shows the picked name.
                TextButton(onClick = { picker.launch("*/*") }) { Text(file.value?.name ?: "Joindre une preuve") }
            }
        },
        confirmButton = {
            TextButton(enabled = file.value != null, onClick = {
                val f = file.value
                onConfirm(note.value.ifBlank { null }, f?.let { UploadFile("proof", it.name, it.bytes, it.mime) })
            }) { Text("Valider") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        modifier = Modifier.fillMaxWidth().padding(0.dp),
    )
}
