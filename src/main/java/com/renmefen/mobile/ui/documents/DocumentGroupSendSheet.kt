/*
 * Compose bottom sheet that emails a batch of documents in one request, plus the private row
 * composables it uses. On open, and on every retry, it loads a group send context from the
 * repository and prefills the sender account, recipients, subject and body from it. Values such as
 * the excluded count, the document limit and whether sending is allowed are recomputed from that
 * state on each recomposition. `send()` posts only the sendable documents with the form values and
 * any extra files. While a send is running, the sheet cannot be dismissed by the cancel button, by
 * a swipe or by a tap outside it.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.rememberMailAttachments
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Size limit (Mo) used when the server does not give one. */
private const val GROUP_DEFAULT_MAX_MB = 20.0

/** Maximum number of recipients prefilled from the server's default list. */
private const val GROUP_MAX_RECIPIENTS = 20

/**
 * Settings row whose whole surface toggles the switch, so the tap target is wider than the switch
 * itself.
 */
@Composable
private fun GroupSwitchRow(title: String, subtitle: String, checked: Boolean,
                           onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
        .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Text(subtitle, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
        // `onCheckedChange` is null so the switch only reflects `checked`. Clicks are handled by
        // the row's `toggleable`, which also gives accessibility services the Switch role.
        Switch(checked = checked, onCheckedChange = null,
            colors = groupSwitchColors())
    }
}

@Composable
private fun groupSwitchColors() = SwitchDefaults.colors(
    checkedThumbColor = Color.White, checkedTrackColor = krmPrimary,
    uncheckedThumbColor = Color.White, uncheckedTrackColor = KrmTheme.Gray.g200,
    uncheckedBorderColor = KrmTheme.Gray.g300
)

/**
 * One line of the document summary: an icon showing whether the document will be sent, its number
 * and type, a short detail line, and then either the exclusion reason or its attachment count.
 */
@Composable
private fun GroupDocRow(d: DocGroupItem) {
    val ok = d.isSendable
    Row(Modifier.fillMaxWidth()
        .semantics(mergeDescendants = true) {}
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Block,
            if (ok) "Sera envoyé" else "Exclu de l'envoi",
            Modifier.size(20.dp),
            tint = if (ok) KrmTheme.success else KrmTheme.Gray.g400)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val fg = if (ok) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted
            Text("${d.displayNumber} · ${d.displayTypeLabel}", style = KrmTheme.font(14, FontWeight.SemiBold), color = fg,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only the parts that exist are joined with " · ". Blank customer or title values are
            // turned into null by `takeIf`, and `listOfNotNull` drops every null part.
            val sub = listOfNotNull(
                d.customer.takeIf { !it.isNullOrBlank() },
                d.title.takeIf { !it.isNullOrBlank() },
                docFmtDate(d.date),
                docFmtMoney(d.totalTtc, d.currency)
            ).joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, style = KrmTheme.captionFont,
                color = if (ok) KrmTheme.Gray.g500 else KrmTheme.Gray.textMuted,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!ok) {
                // A null or blank reason falls back to the generic message, so an excluded
                // document always shows some explanation.
                Text(d.reason?.takeIf { it.isNotBlank() } ?: "Ne peut pas être envoyé.", style = KrmTheme.captionFont, color = KrmTheme.warning)
            } else if ((d.attachmentsCount ?: 0) > 0) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Filled.AttachFile, null, Modifier.size(13.dp), tint = KrmTheme.Gray.g400)
                    Text("${d.attachmentsCount} pièce(s) jointe(s)", style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500)
                }
            }
        }
    }
}

/**
 * Sheet that sends several documents by email at once. Loads the group send
 * context, shows which documents will be sent or are excluded, then sends the
 * sendable ones and passes the outcome to `onSent`.
 */
@Composable
fun DocumentGroupSendSheet(uuids: List<String>, onDismiss: () -> Unit, onSent: (DocGroupSendOutcome) -> Unit) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes and is null when there is no session.
    // In that case the load effect returns before it changes any state.
    val repo = remember(auth.session) { auth.session?.let { DocumentRepository(it) } }

    val ctx = remember { mutableStateOf<DocGroupSendContext?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Bumping this counter is the only way to rerun the load effect for the same repository and
    // uuids. The retry button on the error state does this.
    val reloadKey = remember { mutableStateOf(0) }
    val sendError = remember { mutableStateOf<String?>(null) }

    val acctId = remember { mutableStateOf<Long?>(null) }
    val toList = remember { mutableStateListOf<String>() }
    val subject = remember { mutableStateOf("") }
    // Prefilled from the loaded context once it arrives.
    val body = remember { mutableStateOf("") }
    val attachPdf = remember { mutableStateOf(true) }
    val attachFiles = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    val extraAtt = rememberMailAttachments(null)

    // Changing any key cancels the running load and starts a new one. Every successful load resets
    // the account, recipients, subject and body, so earlier edits are replaced.
    LaunchedEffect(repo, uuids, reloadKey.value) {
        val r = repo ?: return@LaunchedEffect
        loading.value = true; loadError.value = null
        try {
            val c = r.groupSendContext(uuids)
            ctx.value = c
            // The server's default account wins, then the first listed account. If neither exists,
            // the account stays null and `canSend` stays false.
            acctId.value = c.defaultAccountId ?: c.accounts?.firstOrNull()?.id
            // The list is cleared before filling so that a reload does not add duplicates. Blank
            // addresses are dropped and the rest are capped, so 25 non-blank defaults become the
            // first 20.
            toList.clear()
            toList.addAll(c.defaultTo.orEmpty().filter { it.isNotBlank() }.take(GROUP_MAX_RECIPIENTS))
            subject.value = c.subject ?: ""
            body.value = c.body ?: ""
        } catch (e: Exception) {
            // Cancellation is rethrown so that a restarted or abandoned load is not reported as an
            // error and does not clear the loading flag.
            if (e is CancellationException) throw e
            // A server without the group send route gets a specific message. Every other failure
            // uses the auth store's error text.
            loadError.value = if (e is ApiException && e.isRouteMissing)
                "Envoi groupé indisponible sur votre serveur KRM."
            else auth.errorText(e)
        }
        // This is reached after a success or a handled failure, but not after cancellation, which
        // rethrows above.
        loading.value = false
    }

    val c = ctx.value
    val documents = c?.documents.orEmpty()
    val sendable = c?.sendable.orEmpty()
    // Documents of the selection that will not be sent.
    val excluded = documents.size - sendable.size
    // A missing or non-positive maximum means no limit. With a limit of 10 and 12 sendable
    // documents, `overMax` is true: the form is replaced by the limit card and sending is blocked.
    val maxDoc = c?.maxDocuments?.takeIf { it > 0 }
    val overMax = maxDoc != null && sendable.size > maxDoc
    // This size limit is only displayed in the attachments subtitle. As a Double, the fallback
    // appears as "20.0 Mo".
    val maxMb = (c?.maxMb?.takeIf { it > 0 } ?: GROUP_DEFAULT_MAX_MB)
    // The total counts attachments of sendable documents only, with null counts as zero.
    val totalAtt = sendable.sumOf { it.attachmentsCount ?: 0 }
    val customerInfo = c?.let { docGroupCustomersWarning(it.sameCustomer, it.customers) }
    // Every condition must hold. Because `!sending` is part of it, the send button is disabled
    // while a request is running.
    val canSend = c != null && acctId.value != null && toList.isNotEmpty() &&
        subject.value.isNotBlank() && body.value.isNotBlank() &&
        sendable.isNotEmpty() && !overMax && !sending.value

    // The guards are checked again here because `canSend` and the account may have changed since
    // the button was drawn. Only the `uuid`s of the currently sendable documents are sent, never
    // the excluded ones.
    fun send() {
        val a = acctId.value ?: return; val r = repo ?: return
        if (!canSend) return
        scope.launch {
            sending.value = true; sendError.value = null
            try {
                // Arguments are positional, so their order must match `DocGroupSendBody`'s
                // constructor. Subject and body are trimmed here, although the blank check in
                // `canSend` ran on the untrimmed text.
                val request = DocGroupSendBody(
                    sendable.map { it.uuid },
                    a,
                    toList.toList(),
                    subject.value.trim(),
                    body.value.trim(),
                    attachPdf.value,
                    attachFiles.value
                )
                // `onSent` is called only when `groupSend` returns. On a failure, the error is
                // shown in the form and the sheet stays open.
                onSent(r.groupSend(request, extraAtt.items.toList()))
            } catch (e: Exception) {
                sendError.value = auth.errorText(e)
            }
            // Runs after both success and a caught failure, so the form is enabled again either
            // way.
            sending.value = false
        }
    }

    // Dismissal requests, from the cancel button or from outside the sheet, are ignored while a
    // send is running.
    val safeDismiss = { if (!sending.value) onDismiss() }
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { // keep the sheet open while the send is in flight
            !sending.value || it != SheetValue.Hidden
        }
    )
    ModalBottomSheet(onDismissRequest = safeDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(safeDismiss, enabled = !sending.value) { Text("Annuler", color = KrmTheme.Gray.g600) }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Envoyer par email", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                    // The document count appears only after the context has loaded.
                    if (c != null) Text("${sendable.size} document(s)", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                TextButton({ send() }, enabled = canSend) {
                    if (sending.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Envoyer", color = if (canSend) krmPrimary else KrmTheme.Gray.g400)
                }
            }
            // `imePadding` keeps the fields above the on-screen keyboard. Only this part scrolls,
            // so the header with its send button stays visible.
            Column(Modifier.verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 16.dp).padding(bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The order of the branches sets the priority. Loading beats errors, and the limit
                // card and the "nothing eligible" banner both replace the whole form, so no
                // recipients or message can be edited in those cases.
                when {
                    loading.value -> KrmLoading(message = "Préparation de ${uuids.size} document(s)…")
                    loadError.value != null -> KrmErrorState(loadError.value!!,
                        onRetry = { reloadKey.value++ })
                    c != null && overMax -> DocGroupInfoCard(Icons.Outlined.Info, krmPrimary, "Limite atteinte",
                        "L'envoi groupé est limité à $maxDoc documents. Veuillez réduire votre sélection.")
                    c != null && sendable.isEmpty() -> KrmErrorBanner(
                        "Aucun document n'est éligible à l'envoi par email dans cette sélection."
                    )
                    c != null -> {
                        DocGroupInfoCard(Icons.Outlined.Info, krmPrimary,
                            "${sendable.size}/${documents.size} document(s) éligible(s)",
                            "Chaque document éligible sera envoyé dans un email séparé, avec les mêmes coordonnées, le même objet et le même message." +
                                if (excluded > 0) " $excluded document(s) exclu(s)." else "")
                        customerInfo?.let { DocGroupInfoCard(Icons.Outlined.Info, KrmTheme.warning, "Plusieurs clients", it) }
                        // Summary of the documents that will be sent.
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(KrmTheme.Gray.g100)) {
                            // Dividers go between rows only, never before the first one.
                            sendable.forEachIndexed { i, d -> if (i > 0) KrmDivider(); GroupDocRow(d) }
                        }
                        val accounts = c.accounts.orEmpty()
                        // With no accounts, `acctId` is null after loading, so the banner also
                        // means sending stays disabled.
                        if (accounts.isEmpty()) KrmErrorBanner("Aucun compte de messagerie n'est activé pour vos envois.")
                        else DocAccountCard(accounts, acctId.value) { acctId.value = it }
                        // The card receives the same state list that `canSend` and `send()` read,
                        // together with the same recipient cap used for prefilling.
                        DocRecipientsCard(c.contacts.orEmpty(), toList, GROUP_MAX_RECIPIENTS)
                        KrmSectionLabel("OBJET", Modifier); KrmCard(padding = 12.dp) { KrmTextField(value = subject.value, onValueChange = { subject.value = it }, placeholder = "Objet de l'email", singleLine = true) }
                        KrmSectionLabel("MESSAGE", Modifier); KrmCard(padding = 12.dp) { KrmTextField(value = body.value, onValueChange = { body.value = it }, placeholder = "Message", singleLine = false, minLines = 5) }
                        KrmSectionLabel("PIÈCES JOINTES", Modifier)
                        KrmCard(padding = 12.dp) {
                            GroupSwitchRow(
                                title = "Documents PDF",
                                subtitle = "Joindre un PDF par document envoyé.",
                                checked = attachPdf.value
                            ) { attachPdf.value = it }
                            KrmDivider()
                            GroupSwitchRow(
                                title = "Fichiers joints aux documents",
                                subtitle = "$totalAtt fichier(s), limite $maxMb Mo.",
                                checked = attachFiles.value
                            ) { attachFiles.value = it }
                        }
                        // Extra attachments added to every document email.
                        KrmSectionLabel("PIÈCES JOINTES EMAIL", Modifier)
                        // The attachment picker is disabled during a send, so the extra files
                        // cannot change while they are being uploaded.
                        MailAttachmentsField(extraAtt, enabled = !sending.value)
                        // The send error is cleared at the start of each new attempt.
                        sendError.value?.let { KrmErrorBanner(it) }
                        Text("Chaque email sera relié à son document dans l'historique de votre serveur KRM.",
                            style = KrmTheme.captionFont, color = KrmTheme.Gray.g400)
                    }
                }
            }
        }
    }
}
