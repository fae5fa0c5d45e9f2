/*
 * Lists the send log of a document. Entries load when the sheet opens, and the list stays null
 * until then, so loading can be told apart from an empty list. DocSendLogsSheetBody draws the list
 * and the add form and receives all state holders. Two dialogs sit outside the sheet: the sentAt
 * date picker and a removal confirmation driven by confirmDelete. Removal goes through
 * docSendLogsSheetDelete with the same shared state.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

/**
 * Journal des envois d'un document : charge les envois à l'ouverture, permet d'en noter et d'en
 * retirer ([DocSendLogsSheetBody]), et notifie via `onChanged` après mutation.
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
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Null means not loaded yet. After a load it always holds a list, which may be empty.
    val items = remember { mutableStateOf<List<DocSendLog>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    // The default channel is the first component of the first DOC_SEND_CHANNELS entry. first()
    // throws if that collection is empty.
    val channel = remember { mutableStateOf(DOC_SEND_CHANNELS.first().first) }
    val sentAt = remember { mutableStateOf(LocalDate.now().toString()) }
    val recipient = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf(false) }
    // Holds the entry waiting for confirmation. The dialog shows only while this is non-null.
    val confirmDelete = remember { mutableStateOf<DocSendLog?>(null) }

    LaunchedEffect(uuid) {
        val r = repo ?: return@LaunchedEffect
        try {
            // orEmpty turns a missing items field into an empty list, so a successful load never
            // leaves the spinner showing.
            items.value = r.sendLogs(uuid).items.orEmpty()
        } catch (e: Exception) {
            // A missing route goes to the caller. Other failures set error, and the body then
            // shows the banner instead of the spinner.
            if (e is ApiException && e.isRouteMissing) onRouteMissing() else error.value = store.errorText(e)
        }
    }

    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        // Content is a ColumnScope extension declared inside the body class, so with supplies the
        // body instance and the sheet's content lambda supplies the ColumnScope. The body is
        // rebuilt on each recomposition, but it only holds references to the remembered states, so
        // nothing is lost.
        if (repo != null) with(
            DocSendLogsSheetBody(
                onDismiss, canManage, error, adding, repo, scope, uuid, onChanged, onRouteMissing, store,
                channel, picking, sentAt, recipient, subject, notes, busy, items, confirmDelete,
            )
        ) { Content() }
    }
    // A cancelled pick falls back to today in ISO form, the same form as sentAt's default.
    if (picking.value) {
        KrmDatePickerDialog(
            initial = sentAt.value,
            onDismiss = { picking.value = false },
            onPicked = { picked -> sentAt.value = picked ?: LocalDate.now().toString(); picking.value = false },
        )
    }
    // The entry is captured by let. Clearing confirmDelete before calling the delete helper closes
    // the dialog first, so a second tap cannot start the removal again.
    confirmDelete.value?.let { log ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Retirer cet envoi ?") },
            text = { Text("L'entrée « ${docSendChannelLabel(log.channel)} » sera retirée du journal.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    docSendLogsSheetDelete(repo, scope, uuid, onChanged, busy, error, items, onRouteMissing, store, log)
                }) { Text("Retirer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Annuler") } },
        )
    }
}
