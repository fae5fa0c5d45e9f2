/*
 * Builds the quick expense request sheet, where the user picks receipt files, writes a comment,
 * optionally links a project and a customer, and sends it all in one call. The form schema starts
 * from a cached copy and is replaced once a load for the current session returns one. The receipt
 * cap, size limit, file types, labels and validation all read that schema, so they can change
 * after the first frame. Picked files are merged under the cap, and send() validates locally
 * before launching the upload and handing the created detail to onCreated.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Demande rapide : justificatifs (photo, galerie ou fichier), commentaire et rattachements ;
 * le montant est lu ou complété plus tard. Une même saisie renvoyée garde sa clé
 * d'idempotence (empreinte), pour qu'un nouvel essai ne crée pas de doublon.
 */
@Composable
fun ExpenseQuickSheet(onDismiss: () -> Unit, onCreated: (ExpenseDetail) -> Unit, onNew: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt when the session changes, and null without a session, in which case send() does
    // nothing.
    val repo = remember(store.session) { store.session?.let { ExpenseQuickRepository(it) } }
    val schema = remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, ExpenseQuick.FORM, "create")) }
    // Keyed on the session. A null result from load keeps the cached schema instead of clearing
    // it.
    LaunchedEffect(store.session) {
        store.session?.let { s ->
            schema.value = ServerFormSchemaStore.load(s, ExpenseQuick.FORM, "create", store.hasCapability(ExpenseQuick.SCHEMA_CAPABILITY)) ?: schema.value
        }
    }
    // Read once per composition, so every helper below sees the same schema snapshot.
    val sc = schema.value
    val files = remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    val comment = remember { mutableStateOf("") }
    val affaire = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val customer = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The cap comes from both the settings and the schema. The pick buttons below turn off once
    // the file count reaches it.
    val max = ExpenseQuick.maxReceipts(store.settings, sc)

    val picker = rememberFilePicker(
        multiple = true, maxKb = ExpenseQuick.maxKb(sc), tokens = ExpenseQuick.mimes(sc),
        onError = { error.value = it },
    ) { picked ->
        val (next, dropped) = ExpenseQuick.addPicked(files.value, picked, max)
        files.value = next
        // Any picked file left out by addPicked shows the too-many message. Otherwise the previous
        // error is cleared.
        error.value = if (dropped > 0) ExpenseQuick.tooManyMessage(max) else null
    }

    fun send() {
        val r = repo ?: return
        // Only the linked ids are checked, not their labels.
        val issues = ExpenseQuick.issues(sc, files.value, affaire.value?.first, customer.value?.first)
        // Stored even when empty, so messages from an earlier attempt disappear.
        fieldErrors.value = issues
        // Returning before the launch means no request is made and sending is never set.
        if (issues.isNotEmpty()) return
        scope.launch {
            sending.value = true; error.value = null
            try {
                // Built inside the try, so a failure here is shown like a send error. It is given
                // the comment, project and customer states themselves rather than their current
                // values.
                val key = expenseQuickSheetPrint(files.value, comment, affaire, customer)
                // The date is read at send time, so a retry on a later day carries the new date.
                val fields = ExpenseQuick.fields(sc, comment.value, affaire.value?.first, customer.value?.first, LocalDate.now())
                // onCreated runs only when send returns. Any exception skips it.
                onCreated(r.send(key, files.value, fields))
            } catch (e: Exception) {
                error.value = ExpenseQuick.sendError(e)
                // Server errors are also mapped to per-field messages, which replace the local
                // ones.
                fieldErrors.value = ExpenseQuick.fieldErrors(e)
            }
            // Reached after both success and failure, so the button comes back either way.
            sending.value = false
        }
    }

    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Demande rapide", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            Text("Photographiez vos justificatifs : le montant sera lu ou complété plus tard.", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            error.value?.let { KrmErrorBanner(it) }
            if (files.value.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(files.value) { i, f ->
                    Column {
                        // Keyed on the file, so each preview is built once. A null preview falls
                        // back to a generic document icon.
                        val thumb = remember(f) { receiptThumbPreview(f) }
                        if (thumb != null) Image(thumb.asImageBitmap(), f.name, Modifier.size(72.dp), contentScale = ContentScale.Crop)
                        else Icon(Icons.Filled.Description, f.name, Modifier.size(72.dp), tint = KrmTheme.Gray.g500)
                        // Removes by position, using the index this row was composed with.
                        IconButton(onClick = { files.value = files.value.filterIndexed { j, _ -> j != i } }) {
                            Icon(Icons.Filled.Close, "Retirer")
                        }
                    }
                }
            }
            Text("${files.value.size} / $max justificatif(s)", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            FieldErrorText(fieldErrors.value["receipts"])
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // All three sources are disabled while the picker is busy or the cap is reached.
                KrmSecondaryButton("Photo", Modifier.weight(1f), enabled = !picker.busy && files.value.size < max, onClick = picker.camera)
                KrmSecondaryButton("Galerie", Modifier.weight(1f), enabled = !picker.busy && files.value.size < max, onClick = picker.gallery)
                KrmSecondaryButton("Fichier", Modifier.weight(1f), enabled = !picker.busy && files.value.size < max, onClick = picker.files)
            }
            KrmTextField(
                ExpenseQuick.commentLabel(sc), comment.value,
                { comment.value = ExpenseQuick.clipComment(sc, comment.value, it) },
                singleLine = false, minLines = 2,
            )
            FieldErrorText(fieldErrors.value["comment"])
            // Link fields need a schema. Their errors are looked up by field key in the same map
            // as the other fields.
            if (sc != null) ExpenseLinkFields(
                sc, affaire.value, customer.value,
                onAffaire = { affaire.value = it }, onCustomer = { customer.value = it },
                errorOf = { fieldErrors.value[it] },
            )
            // Needs at least one file. It stays disabled while sending, so a second tap cannot
            // start a parallel upload.
            KrmPrimaryButton("Envoyer", Modifier.fillMaxWidth(), loading = sending.value, enabled = !sending.value && files.value.isNotEmpty()) { send() }
            TextButton(onClick = onNew, modifier = Modifier.fillMaxWidth()) { Text("Saisie détaillée", color = krmPrimary) }
        }
    }
}
