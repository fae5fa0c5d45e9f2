/*
 * Shows a bottom sheet with the send log of the document identified by `uuid`, and lets a user
 * with `canManage` record a send or remove an entry. All state lives in remembered Compose
 * variables. Each successful add or delete re-fetches the whole list from `DocumentRepository` and
 * then calls `onChanged`. Every failure goes through the local `failed` handler. The date picker
 * and the delete confirmation are dialogs drawn outside the sheet, opened by the `picking` and
 * `confirmDelete` flags.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Journal des envois d'un document. Charge les envois à l'ouverture, permet
 * d'en ajouter et d'en retirer, et notifie via `onChanged` après mutation.
 */
@Composable
fun DocSendLogsSheet(
    uuid: String,
    canManage: Boolean,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onRouteMissing: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session object changes, and null when there is no session. In that
    // case the initial load and `delete` return without doing anything.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Null means "not loaded yet", which the history section tells apart from an empty list.
    var items by remember { mutableStateOf<List<DocSendLog>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // `busy` guards deletes and `adding` guards the add button. The add button is also disabled
    // while a delete runs, but `delete` does not check `adding`.
    var busy by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Holds the first component of the first `DOC_SEND_CHANNELS` entry, which is the value sent as
    // `method` and passed to `docSendChannelLabel`.
    var channel by remember { mutableStateOf(DOC_SEND_CHANNELS.first().first) }
    var recipient by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Date d'envoi — défaut aujourd'hui, modifiable.
    var sentAt by remember { mutableStateOf(LocalDate.now().toString()) }
    var picking by remember { mutableStateOf(false) }
    // Entrée dont le retrait attend une confirmation.
    var confirmDelete by remember { mutableStateOf<DocSendLog?>(null) }

    // Affiche l'erreur d'un appel, ou redirige si la session ou la route manque.
    fun failed(e: Exception) {
        // When the store handles the exception as an unauthorized redirect, no message is set and
        // `onRouteMissing` is not called.
        if (store.handleUnauthorizedRedirect(e)) return
        error = if (e is KrmApiException) e.message
        else "Op\u00e9ration impossible sur le journal des envois."
        // A 404 from the API both shows its message and notifies the caller through
        // `onRouteMissing`.
        if (e is KrmApiException && e.status == 404) onRouteMissing()
    }

    fun delete(l: DocSendLog) {
        val r = repo ?: return
        // `busy` is set synchronously before launching, so a second tap in the same frame returns
        // here instead of starting a parallel delete.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                r.deleteSendLog(uuid, l.id)
                // The list is reloaded from the server instead of dropping the entry locally.
                // `onChanged` fires only if both calls succeed.
                items = r.sendLogs(uuid).items.orEmpty()
                onChanged()
            } catch (e: Exception) {
                failed(e)
            }
            // Reached after success or a caught failure, which re-enables the add button.
            busy = false
        }
    }

    // Keyed on `uuid`, so a different document reloads its log. Without a repository, `items`
    // stays null.
    LaunchedEffect(uuid) {
        val r = repo ?: return@LaunchedEffect
        try {
            items = r.sendLogs(uuid).items.orEmpty()
        } catch (e: Exception) {
            failed(e)
        }
    }

    // Opens the sheet fully expanded, without the half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(modifier = Modifier.navigationBarsPadding().padding(16.dp)) {
            BottomSheetTitleBar(title = "Journal des envois", onBack = onDismiss,
                forwardIcon = { Icon(Icons.Filled.Close, contentDescription = "Fermer", modifier = Modifier.size(20.dp)) })
            // Only the entry form depends on `canManage`. The remove button in each history row is
            // shown either way.
            if (canManage) {
                // Saisie d'un envoi.
                OutlinedTextField(
                    value = sentAt, onValueChange = { sentAt = it }, singleLine = true,
                    label = { Text("Date d'envoi") }, readOnly = true,
                    trailingIcon = { IconButton(onClick = { picking = true }) {
                        Icon(Icons.Filled.CalendarMonth, null, tint = krmPrimary, modifier = Modifier.size(18.dp)) } },
                    modifier = Modifier.fillMaxWidth(), textStyle = KrmTheme.bodyFont,
                )
                DropdownMenuBox_Picker(
                    label = "Canal", options = DOC_SEND_CHANNELS, selected = channel,
                    onSelect = { channel = it },
                )
                OutlinedTextField(
                    value = recipient, onValueChange = { recipient = it }, singleLine = true,
                    label = { Text("Destinataire (facultatif)") },
                    modifier = Modifier.fillMaxWidth(), textStyle = KrmTheme.bodyFont,
                )
                OutlinedTextField(
                    value = subject, onValueChange = { subject = it }, singleLine = true,
                    label = { Text("Objet (facultatif)") },
                    modifier = Modifier.fillMaxWidth(), textStyle = KrmTheme.bodyFont,
                )
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it },
                    label = { Text("Notes (facultatif)") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    textStyle = KrmTheme.bodyFont,
                )
                // The `adding` check in `onClick` blocks repeated taps while the button stays
                // enabled. `enabled` only reflects `busy`.
                KrmPrimaryButton(
                    text = if (adding) "Ajout…" else "Ajouter cet envoi",
                    onClick = {
                        if (adding) return@KrmPrimaryButton
                        adding = true; error = null
                        scope.launch {
                            try {
                                // Optional fields are trimmed and sent even when blank, as empty
                                // strings.
                                repo!!.addSendLog(uuid, mapOf(
                                    "method" to channel,
                                    "sent_at" to sentAt,
                                    "recipient" to recipient.trim(),
                                    "subject" to subject.trim(),
                                    "notes" to notes.trim(),
                                ))
                                // The form resets only after `addSendLog` succeeds, so a failed
                                // add keeps the typed values. If the reload then fails, the form
                                // is already cleared and the error is shown.
                                recipient = ""; subject = ""; notes = ""
                                sentAt = LocalDate.now().toString()
                                // Réinitialiser le canal.
                                channel = DOC_SEND_CHANNELS.first().first
                                // Reads `repo` without `!!` here because the earlier `repo!!`
                                // smart-casts it to non-null for the rest of the block.
                                items = repo.sendLogs(uuid).items.orEmpty(); onChanged()
                            } catch (e: Exception) {
                                failed(e)
                            }
                            // Cleared after success or a caught failure, so the button label
                            // returns to "Ajouter cet envoi".
                            adding = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                )
            }
            // Historique : une ligne par envoi, avec retrait.
            when {
                // The loading hint shows only while nothing is loaded and no error is set. After a
                // failed initial load, the next branch shows the empty-state hint above the error
                // text.
                items == null && error == null -> Hint("Chargement…")
                items.isNullOrEmpty() -> Hint("Aucun envoi consigné.")
                else -> when (val list = items) {
                    null -> Unit
                    else -> KrmRowGroup(modifier = Modifier.fillMaxWidth()) {
                        list.forEachIndexed { i, log ->
                            if (i > 0) KrmDivider()
                            // Blank or null parts are dropped. For example, a date and the subject
                            // "Relance" with no recipient give "date · Relance".
                            val sub = listOfNotNull(
                                log.sentAt?.takeIf { it.isNotEmpty() },
                                log.subject?.takeIf { it.isNotEmpty() },
                                log.recipient?.takeIf { it.isNotEmpty() },
                            ).joinToString(" · ")
                            // `onClick = null` makes the row itself inert. Removal goes through
                            // the trailing icon, which only asks for confirmation.
                            KrmRow(
                                title = docSendChannelLabel(log.channel), subtitle = sub,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = null, trailing = {
                                    IconButton(onClick = { confirmDelete = log }) {
                                        Icon(Icons.Filled.Close, contentDescription = "Retirer",
                                            modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // Shown below the history, whichever branch rendered.
            error?.let { Hint(it, color = KrmTheme.danger) }
        }
    }
    // Drawn after the sheet and outside it, while `picking` is true.
    if (picking) {
        KrmDatePickerDialog(selected = sentAt, onDismiss = { picking = false },
            onPick = { picked -> sentAt = picked ?: LocalDate.now().toString(); picking = false })
    }
    // The dialog is closed before `delete` runs. `delete` may still return silently when a delete
    // is already in progress or there is no repository.
    confirmDelete?.let { log ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Retirer cet envoi ?", style = KrmTheme.bodyStrongFont) },
            text = { Text("L'entrée « ${docSendChannelLabel(log.channel)} » sera retirée du journal.", style = KrmTheme.bodyFont) },
            confirmButton = { TextButton(onClick = {
                confirmDelete = null
                delete(log)
            }) { Text("Retirer", color = KrmTheme.danger) } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Annuler") } },
        )
    }
}
