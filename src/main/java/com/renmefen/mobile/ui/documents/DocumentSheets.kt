/*
 * Compose bottom sheets for a document: one sends it by e-mail and one records a payment against
 * it, with helpers for the document edit form. DocumentSendSheet loads a send context from
 * DocumentRepository and copies its account, recipients, subject and body into local state.
 * DocRecipientsCard edits the shared recipient list in place, and the sheet sends the result
 * through repo.send in a coroutine. DocumentPaymentSheet checks the date and amount on every
 * composition and passes its state holders to documentPaymentSheetSave. The edit helpers build the
 * current field map, compare it with the initial one and send only the changed keys through
 * repo.update, setting a busy flag before the coroutine starts and clearing it afterwards.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.krmPrimary
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.rememberMailAttachments
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.MailAttachmentsState
import kotlinx.coroutines.CoroutineScope
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.filled.Payments
import androidx.compose.ui.platform.LocalContext
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.affaires.readPickedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import com.renmefen.mobile.ui.components.EditLockController

// Loose e-mail check: something@something.something, no spaces and a single '@'.
val docEmailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Header row shared by the sheets: a bold title followed by a close button that calls onCancel.
 */
@Composable
fun DocSheetHeader(title: String, onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the title take all the free width, which keeps the close button at the
        // end of the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = KrmTheme.Gray.g900,
            style = KrmTheme.font(17, FontWeight.Bold),
        )
        IconButton(onClick = onCancel) {
            Icon(
                Icons.Filled.Close,
                "Chiudi",
                Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Recipients selector — a card holding (1) chips to pick from the client's own contacts,
 * (2) a free-text field to add any other address (validated to a plausible email, deduped,
 * capped at [maxRecipients]), and (3) the selected addresses, each removable.
 */
@Composable
fun DocRecipientsCard(contacts: List<DocContact>, to: SnapshotStateList<String>, maxRecipients: Int = Int.MAX_VALUE) {
    val primary = krmPrimary
    var freeEmail by remember { mutableStateOf("") }
    var freeError by remember { mutableStateOf<String?>(null) }

    fun tryAddFree() {
        val e = freeEmail.trim().lowercase()
        if (e.isEmpty()) return
        if (!docEmailRegex.matches(e)) { freeError = "Adresse e-mail invalide"; return }
        // The cap applies only to new addresses. For example, with maxRecipients = 2 and two
        // addresses already in the list, a third address gets the error, while re-entering one of
        // the two is accepted and changes nothing.
        if (e !in to && to.size >= maxRecipients) { freeError = "Maximum $maxRecipients destinataires"; return }
        if (e !in to) to.add(e)
        freeEmail = ""
        freeError = null
    }

    KrmCard(padding = 12.dp) {
        Text("DESTINATAIRES", color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
        // The heading depends on contacts, but the chips use only candidates. A client whose
        // contacts all lack an address therefore shows the heading with no chips.
        val candidates = contacts.filter { !it.email.isNullOrBlank() }
        if (contacts.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("Contacts du client", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            Spacer(Modifier.height(6.dp))
            // Contacts with an address, laid out two per row.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // chunked(2) groups the chips into rows, so five candidates give rows of 2, 2 and
                // 1.
                candidates.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { c ->
                            val addr = c.email!!
                            // Contact addresses are compared and added exactly as given. Unlike
                            // free-text entries, they are not lowercased.
                            val sel = addr in to
                            val label = c.name?.takeIf { it.isNotBlank() } ?: addr
                            // Tapping a chip toggles its address. When the list is at the cap, the
                            // tap puts the limit message in the same error slot the free-text
                            // field uses.
                            KrmChip(
                                label = label,
                                selected = sel,
                                onClick = {
                                    if (sel) to.remove(addr)
                                    else if (to.size < maxRecipients) to.add(addr)
                                    else freeError = "Maximum $maxRecipients destinataires"
                                },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // Any edit clears the previous error, so a stale message never sits under new input.
            KrmTextField(
                value = freeEmail,
                onValueChange = {
                    freeEmail = it
                    freeError = null
                },
                label = "Ajouter une adresse",
                modifier = Modifier.weight(1f),
                placeholder = "prenom@entreprise.fr",
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
                onImeAction = { tryAddFree() },
            )
            // The button is enabled only for non-blank input. tryAddFree still checks the format
            // and the cap itself, because the IME Done action also calls it.
            IconButton(onClick = { tryAddFree() }, modifier = Modifier.size(44.dp), enabled = freeEmail.isNotBlank()) {
                Icon(Icons.Filled.Check, "Ajouter", tint = if (freeEmail.isNotBlank()) primary else KrmTheme.Gray.g400)
            }
        }
        freeError?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont, modifier = Modifier.padding(top = 4.dp)) }
        if (to.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Each address is shown as a pill. Its cancel icon removes that address from the
                // shared list, which also drops the selection of the matching contact chip.
                to.forEach { addr ->
                    Row(
                        modifier = Modifier.clip(CircleShape)
                            .background(primary.copy(alpha = 0.10f)).padding(start = 10.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            addr,
                            color = primary,
                            style = KrmTheme.font(13, FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        Icon(
                            Icons.Filled.Cancel,
                            "Retirer",
                            tint = primary,
                            modifier = Modifier.size(16.dp).clickable { to.remove(addr) },
                        )
                    }
                }
            }
        }
    }
}

// Bottom sheet « Envoyer par e-mail ».
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentSendSheet(
    uuid: String,
    docTitle: String,
    customerUuid: String? = null,
    onDismiss: () -> Unit,
    onSent: (DocDetail) -> Unit,
) {
    // The form state lives in local remembered values. They are filled once from the server's send
    // context and then edited by the user until send() reads them.
    val store = LocalAuthStore.current
    val accent = krmPrimary
    val scope = rememberCoroutineScope()
    val session = store.session
    // The repository is rebuilt only when the session changes. With no session it is null, the
    // effect below returns at once, loading stays true and the sheet keeps showing the loading
    // message.
    val repo = remember(session) { store.session?.let { DocumentRepository(it) } }
    var ctx by remember { mutableStateOf<DocSendContext?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var account by remember { mutableStateOf<Long?>(null) }
    var to = remember { mutableStateListOf<String>() }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var attachPdf by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var attachments = rememberMailAttachments(customerUuid)

    // Keyed on repo and uuid. Each rerun resets the recipients, subject and body from the server,
    // replacing anything typed before it.
    LaunchedEffect(repo, uuid) {
        val r = repo ?: return@LaunchedEffect
        loading = true; error = null
        try {
            val c = r.sendContext(uuid)
            ctx = c
            // The account is the server default if there is one, otherwise the first listed
            // account. With neither, it stays null and canSend is false.
            account = c.defaultAccountId ?: c.accounts?.firstOrNull()?.id
            to.clear()
            // Blank default recipients are dropped so they cannot count toward the recipient
            // count.
            to.addAll((c.defaultTo ?: emptyList()).filter { it.isNotBlank() })
            subject = c.subject ?: ""
            body = c.body ?: ""
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        // Cleared after success or a caught failure. If the first load fails, ctx stays null and
        // the sheet shows the error banner instead of the form.
        loading = false
    }

    val accounts = ctx?.accounts ?: emptyList()
    val contacts = ctx?.contacts ?: emptyList()
    // Subject and body must contain non-blank text, and they are trimmed only when sent. The
    // !sending check disables the button while a send is in flight.
    val canSend = account != null && to.isNotEmpty() && subject.isNotBlank() && body.isNotBlank() && !sending

    // A null account returns with no message. Otherwise the guards run, then the request is sent
    // in a coroutine, and the updated document is passed to onSent. The sheet does not close
    // itself.
    fun send() {
        val acc = account ?: return
        // canSend is read at composition: a second tap before the next one is stopped here.
        if (sending) return
        if (!canSend) {
            error = "Vérifiez le compte, les destinataires et le message."
            return
        }
        // Set before launching, so a second tap that comes before the coroutine starts is stopped
        // by the check above.
        sending = true
        scope.launch {
            error = null
            try {
                // to.toList() and the attachments copy fix the payload at send time. Edits made
                // while the request is in flight do not change it. Subject and body are trimmed
                // only here.
                val detail = repo!!.send(
                    uuid,
                    DocSendBody(acc, to.toList(), subject.trim(), body.trim(), attachPdf),
                    attachments.items.toList(),
                )
                onSent(detail)
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // Reset after success or a caught exception, so the button becomes usable again in
            // both cases.
            sending = false
        }
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .navigationBarsPadding()
                .imePadding(),
        ) {
            DocSheetHeader("Envoyer par e-mail", onDismiss)
            Text(
                docTitle,
                modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 2.dp),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The spinner shows only while nothing is loaded yet. Once ctx is set, later reloads
            // keep the form on screen. If loading finished without a context, the banner shows the
            // load error or a fallback text.
            when {
                loading && ctx == null -> KrmLoading(message = "Préparation de l'envoi…")
                ctx == null -> KrmErrorBanner(error ?: "Contexte d'envoi indisponible", modifier = Modifier.padding(KrmTheme.spacing))
                else -> {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                    ) {
                        // One banner shows both load and send errors above the form.
                        error?.let { KrmErrorBanner(it) }

                        DocAccountCard(accounts, account, { account = it })

                        // No maxRecipients is passed, so the card uses its Int.MAX_VALUE default
                        // and sets no practical limit.
                        DocRecipientsCard(contacts, to)

                        KrmCard(padding = 12.dp) {
                            OutlinedTextField(
                                value = subject,
                                onValueChange = { subject = it },
                                label = { Text("Sujet") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(KrmTheme.spacing))
                            OutlinedTextField(
                                value = body,
                                onValueChange = { body = it },
                                label = { Text("Message") },
                                minLines = 6,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }

                        KrmCard(padding = 4.dp) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "Joindre le PDF",
                                        style = KrmTheme.bodyFont.copy(fontWeight = FontWeight.Medium),
                                    )
                                    Text(
                                        "Génère le PDF du document sur le CRM et l'ajoute à l'e-mail.",
                                        style = KrmTheme.captionFont,
                                        color = KrmTheme.Gray.g500,
                                    )
                                }
                                // The switch value goes into DocSendBody as the PDF flag when the
                                // message is sent.
                                Switch(checked = attachPdf, onCheckedChange = { attachPdf = it })
                            }
                        }

                        KrmCard(padding = 12.dp) {
                            // Attachment editing is disabled while a send is in flight, matching
                            // the moment send() copies attachments.items.
                            MailAttachmentsField(attachments, enabled = !sending)
                        }

                        // With three recipients the label reads "Envoyer (3)". While sending, the
                        // count is replaced by the progress text.
                        val sendLabel = when {
                            sending -> "Envoi…"
                            to.isEmpty() -> "Envoyer"
                            else -> "Envoyer (${to.size})"
                        }
                        KrmPrimaryButton(
                            text = sendLabel,
                            icon = Icons.AutoMirrored.Filled.Send,
                            loading = sending,
                            enabled = canSend,
                            onClick = { send() },
                        )
                        // Without accounts the account stays null and the button is disabled, so
                        // this line explains why.
                        if (accounts.isEmpty()) {
                            Text(
                                "Envoi impossible sans compte expéditeur.",
                                style = KrmTheme.captionFont,
                                color = KrmTheme.Gray.g500,
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

// État mutable du formulaire Envoyer — lu/écrit via les helpers nommés.
private fun readCtx(state: MutableState<DocSendContext?>): DocSendContext? = state.value
/**
 * These accessor pairs read and write MutableState.value. sendDocument uses them so it can work on
 * state holders passed in from outside a composable.
 */
private fun writeCtx(state: MutableState<DocSendContext?>, context: DocSendContext?) { state.value = context }

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * sendDocument reads the account through this accessor and returns early when it is null.
 */
private fun readAccount(state: MutableState<Long?>): Long? = state.value
private fun writeAccount(state: MutableState<Long?>, value: Long?) { state.value = value }


private fun readBody(state: MutableState<String>): String = state.value
private fun writeBody(state: MutableState<String>, value: String) { state.value = value }

private fun readAttachPdf(state: MutableState<Boolean>): Boolean = state.value
private fun writeAttachPdf(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * This busy flag is checked and set before launching in sendDocument, and cleared in the coroutine
 * after the request ends.
 */
private fun readSending(state: MutableState<Boolean>): Boolean = state.value
private fun writeSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ===================================================================
//  FICHE DE DOCUMENT
// ===================================================================

// Envoi effectif.
private fun sendDocument(
    canSend: Boolean,
    scope: CoroutineScope,
    accountState: MutableState<Long?>,
    repo: DocumentRepository,
    uuid: String,
    to: SnapshotStateList<String>,
    attachments: MailAttachmentsState,
    onSent: (DocDetail) -> Unit,
    store: AuthStore,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    attachPdfState: MutableState<Boolean>,
) {
    // sendDocument follows the same flow as send() inside DocumentSendSheet, but takes every piece
    // of state as a MutableState. A null account returns silently.
    val account = readAccount(accountState) ?: return
    // canSend is computed by the caller. The sending check here also stops a call that arrives
    // while an earlier request is still running.
    if (!canSend || readSending(sendingState)) return
    // Set before launching, so a second tap that comes before the coroutine starts is stopped.
    writeSending(sendingState, true)
    scope.launch {
        writeError(errorState, null)
        try {
            val req = DocSendBody(
                account, to.toList(),
                readSubject(subjectState).trim(), readBody(bodyState).trim(),
                readAttachPdf(attachPdfState),
            )
            // Recipients and attachments are copied into lists, so later edits do not change the
            // request. onSent receives the document returned by the server.
            val updated = repo.send(uuid, req, attachments.items.toList())
            onSent(updated)
        } catch (e: Exception) { writeError(errorState, store.errorText(e)) }
        // Runs after success or a caught exception, so the busy flag never stays set after a
        // handled failure.
        writeSending(sendingState, false)
    }
}

/**
 * Payment sheet: the date and amount are checked on each composition, proofs come from the file
 * picker or the camera, and saving is delegated to documentPaymentSheetSave with the state
 * holders.
 */
@Composable
fun DocumentPaymentSheet(
    d: DocDetail,
    onDismiss: () -> Unit,
    onSaved: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }

    // LocalDate.toString gives the ISO form yyyy-MM-dd, which matches the format dateOk checks. It
    // is remembered once, so today's date does not change while the sheet is open.
    val today = remember { LocalDate.now().toString() }
    val date = remember { mutableStateOf(today) }
    val amount = remember {
        // The amount is prefilled from the absolute amount due with two decimals and a '.'
        // separator, so -125.5 becomes "125.50". A null or zero amount leaves the field empty.
        mutableStateOf(d.amountDue?.let { abs(it) }?.takeIf { it > 0 }?.let { "%.2f".format(Locale.US, it) }.orEmpty())
    }
    // Buying invoices don't offer the PayPal and Stripe methods.
    val paymentMethods =
        if (d.isBuyingInvoice) DOC_PAYMENT_METHODS.filter { it.first != "paypal" && it.first != "stripe" } else DOC_PAYMENT_METHODS
    // The initial method is the first entry of the filtered list, so that list must not be empty.
    val method = remember { mutableStateOf(paymentMethods.first().first) }
    val methodMenu = remember { mutableStateOf(false) }
    val reference = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val proofs = remember { mutableStateListOf<PickedFile>() }
    val ctxPay = LocalContext.current
    // The picker returns null when the user cancels, and then nothing happens. The chosen file is
    // read on the IO dispatcher. A null read sets the error, and a successful one adds a proof.
    val pickProof = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                val f = withContext(Dispatchers.IO) { readPickedFile(ctxPay, it) }
                when {
                    f == null -> error.value = "Lecture du fichier impossible."
                    else -> proofs.add(f)
                }
            }
        }
    }
    // rememberSaveable keeps the target File across recreation, so the TakePicture callback below
    // can still find the file after returning from the camera. The holder is passed to
    // DocumentPaymentProofsContent.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val takeProof = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        // A cancelled capture, or a missing target file, adds nothing. Otherwise the photo bytes
        // are read on IO and stored as a JPEG proof named "photo-" plus the file name.
        if (ok && f != null) scope.launch {
            val bytes = withContext(Dispatchers.IO) { f.readBytes() }
            proofs.add(PickedFile("photo-${f.name}", bytes, "image/jpeg"))
        }
    }

    // Only the shape is checked, four digits, two and two, so an impossible month such as 13 still
    // passes here.
    val dateOk = date.value.trim().matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))
    // A comma decimal is accepted, so "12,5" parses as 12.5. Text with spaces or letters gives
    // null, which disables saving.
    val amountValue = amount.value.trim().replace(',', '.').toDoubleOrNull()
    // Saving needs a well-formed date, a strictly positive amount and no save already running.
    val canSave = dateOk && amountValue != null && amountValue > 0 && !saving.value

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding().imePadding()) {
            DocSheetHeader(
                title = if (d.isBuyingInvoice) "Enregistrer un règlement" else "Enregistrer un encaissement",
                onCancel = onDismiss,
            )
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                error.value?.let { KrmErrorBanner(it) }
                // The amount-due card is shown only when the document has an amount due.
                d.amountDue?.let { due ->
                    KrmCard(padding = 12.dp) { DocumentPaymentAmountDue(due = due, d = d, primary = primary) }
                }
                KrmCard(padding = 12.dp) {
                    // Values and setters are passed in pairs. The menu flag is passed as the
                    // MutableState itself, so the card can open and close it.
                    DocumentPaymentSheetCardContent(
                        date.value, { date.value = it },
                        amount.value, { amount.value = it },
                        paymentMethods, method.value, { method.value = it },
                        methodMenu, primary,
                        reference.value, { reference.value = it },
                        notes.value, { notes.value = it },
                    )
                }
                KrmCard(padding = 12.dp) {
                    DocumentPaymentProofsContent(
                        proofs = proofs,
                        context = ctxPay,
                        camera = takeProof,
                        picker = pickProof,
                        cameraFile = cameraFile,
                        error = error,
                    )
                }
                // Shown as soon as the date text loses the expected shape, together with the
                // disabled button.
                if (!dateOk) Text("Format de date attendu : AAAA-MM-JJ.", color = KrmTheme.danger, style = KrmTheme.captionFont)
                KrmPrimaryButton(
                    text = if (saving.value) "Enregistrement…" else "Enregistrer le paiement",
                    icon = Icons.Filled.Payments,
                    loading = saving.value,
                    enabled = canSave,
                    onClick = {
                        documentPaymentSheetSave(
                            repo = repo,
                            amountValue = amountValue,
                            canSave = canSave,
                            scope = scope,
                            onSaved = onSaved,
                            d = d,
                            proofs = proofs,
                            store = store,
                            saving = saving,
                            error = error,
                            date = date,
                            method = method,
                            reference = reference,
                            notes = notes,
                        )
                    },
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ── Édition ── mentions légales, champs modifiés et enregistrement ──────────

// Lignes non vides (sans espaces autour) des mentions légales.
internal fun mentionLines(legalNotices: MutableState<String>): List<String> =
    legalNotices.value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

// Ajoute ou retire le texte d'un bloc de mention ; à l'ajout, reprend son régime de TVA s'il en a un.
internal fun toggleMention(
    legalNotices: MutableState<String>,
    vatRegime: MutableState<String>,
    b: DocMentionBlock,
) {
    // Lines are compared after trimming, and blank lines are dropped. So "A\n\n B " reads as A and
    // B, and toggling B leaves just "A".
    val lines = mentionLines(legalNotices).toMutableList()
    if (lines.contains(b.body)) {
        lines.remove(b.body)
    } else {
        lines.add(b.body)
        // The VAT regime is changed only when a block is added. Removing the block leaves the
        // current regime unchanged.
        b.vatRegime?.let { vatRegime.value = it }
    }
    // Rewriting the text from the parsed lines also removes blank lines and surrounding spaces
    // from the other mentions.
    legalNotices.value = lines.joinToString("\n")
}

// Valeurs actuelles du formulaire, telles qu'envoyées à l'API (null = vide).
internal fun currentFields(
    showVat: Boolean,
    title: MutableState<String>,
    date: MutableState<String>,
    dueDate: MutableState<String>,
    validUntil: MutableState<String>,
    notes: MutableState<String>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
): Map<String, Any?> =
    mapOf(
        "title" to title.value.trim().ifBlank { null },
        "date" to date.value.trim().ifBlank { null },
        "due_date" to dueDate.value.trim().ifBlank { null },
        "valid_until" to validUntil.value.trim().ifBlank { null },
        "notes" to notes.value.trim().ifBlank { null },
        "discount_type" to (if (discountType.value == "none") null else discountType.value),
        "discount_value" to (
            if (discountType.value == "none") 0.0
            else discountValue.value.replace(',', '.').toDoubleOrNull() ?: 0.0
            ),
        "shipping_ht" to (shippingHt.value.replace(',', '.').toDoubleOrNull() ?: 0.0),
    ) + if (showVat) {
        // The VAT entries are added only when showVat is true, and vat_regime is passed raw,
        // without trimming. Above, discount_value is 0.0 for the "none" type or for unparsable
        // text, and "12,5" becomes 12.5.
        mapOf(
            "vat_regime" to vatRegime.value,
            "legal_notices" to legalNotices.value.trim().ifBlank { null },
        )
    } else {
        // Without VAT the two keys are absent rather than null, so save never compares them and
        // never sends them.
        emptyMap()
    }

// N'envoie que les champs modifiés (vide = "" pour effacer) ; rien de modifié = on ferme.
private fun save(
    repo: DocumentRepository?,
    dateFormatOk: Boolean,
    editLock: EditLockController,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    showVat: Boolean,
    title: MutableState<String>,
    date: MutableState<String>,
    dueDate: MutableState<String>,
    validUntil: MutableState<String>,
    notes: MutableState<String>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    shippingHt: MutableState<String>,
    vatRegime: MutableState<String>,
    legalNotices: MutableState<String>,
    initialFields: Map<String, Any?>,
    d: DocDetail,
    onSaved: (DocDetail) -> Unit,
    store: AuthStore,
    error: MutableState<String?>,
) {
    // A null repository, a save already running, a bad date or an edit lock that refuses saving
    // all return with no message.
    val r = repo ?: return
    if (saving.value || !dateFormatOk || !editLock.canSave) return
    // Only keys whose value differs from initialFields are kept, using equals. The initial map
    // therefore needs values of the same types, such as 5.0 as a Double. A cleared title becomes
    // null here and is then sent as "".
    val fields = currentFields(
        showVat, title, date, dueDate, validUntil, notes,
        discountType, discountValue, shippingHt, vatRegime, legalNotices,
    )
        .filter { (key, value) -> value != initialFields[key] }
        .mapValues { it.value ?: "" }
    // When nothing changed, the sheet closes without any network call.
    if (fields.isEmpty()) {
        onDismiss()
        return
    }
    // Set before launching, so a second tap that comes before the coroutine starts is stopped.
    saving.value = true
    scope.launch {
        error.value = null
        try {
            // The edit lock is marked saved only after the update succeeds, and before onSaved
            // runs. After a failure the lock is left as it was and the error is shown.
            val saved = r.update(d.uuid, fields)
            editLock.markSaved()
            onSaved(saved)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // Cleared after success or a caught exception, which re-enables saving.
        saving.value = false
    }
}
