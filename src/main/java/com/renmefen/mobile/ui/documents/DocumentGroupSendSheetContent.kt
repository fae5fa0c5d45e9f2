/*
 * Renders the body of a bottom sheet for emailing several selected documents in one message. It
 * shows one of three views: a loading indicator while no send context exists yet, an error banner
 * with a retry action, or the full form. The form lists the documents, then the sender account,
 * recipients, subject and body, attachment options and extra files. Every value comes from the
 * caller, and edits are written straight into the caller's shared MutableState holders and
 * recipient list. The send button passes those same holders to sendDocumentGroup.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.MailAttachmentsState
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray.g500
import com.renmefen.mobile.ui.theme.KrmTheme.Gray.g700
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type over ColumnScope, so an instance can be passed wherever
 * sheet content of that shape is expected. It keeps no state of its own: each MutableState
 * parameter and the `to` list belong to the caller, and this UI writes into them.
 */
class DocumentGroupSendSheetContent(
    private val guardedDismiss: () -> Unit,
    private val uuids: List<String>,
    private val context: DocGroupSendContext?,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val reloadKey: MutableState<Int>,
    private val sendable: List<DocGroupItem>,
    private val tooMany: Boolean,
    private val maxDocuments: Int?,
    private val customersWarning: String?,
    private val to: SnapshotStateList<String>,
    private val excluded: Int,
    private val documents: List<DocGroupItem>,
    private val account: MutableState<Long>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val maxMb: Double,
    private val totalFiles: Int,
    private val attachPdf: MutableState<Boolean>,
    private val attachFiles: MutableState<Boolean>,
    private val extraAttachments: MailAttachmentsState,
    private val sending: MutableState<Boolean>,
    private val canSend: Boolean,
    private val repo: DocumentRepository,
    private val scope: CoroutineScope,
    private val onSent: (DocGroupSendOutcome) -> Unit,
    private val store: AuthStore,
    private val sendError: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
            // The 0.94 height fraction leaves a strip of the screen above the sheet. The
            // system-bar and keyboard insets keep the bottom action column visible while typing.
            Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f)
                .navigationBarsPadding().imePadding()) {
                DocSheetHeader("Envoi groupé", guardedDismiss)
                // Counts the raw selection, `uuids`, rather than the sendable subset. Selecting
                // five documents shows 5 here even if only 3 can be sent.
                Text("${uuids.size} document(s) sélectionné(s)", color = G500, style = KrmTheme.captionFont,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 2.dp))
                // The spinner appears only while nothing has loaded yet. If a context already
                // exists and loading is true again, the form stays on screen.
                if (loading.value && context == null) {
                    KrmLoading(message = "Préparation de l'envoi groupé…")
                } else if (context == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(KrmTheme.spacing)) {
                        // Shows the stored load error. When no error text was set, it falls back
                        // to a generic message.
                        KrmErrorBanner(loadError.value ?: "Contexte d'envoi groupé indisponible")
                        // Retry only increments the shared reloadKey counter. Nothing is fetched
                        // from here.
                        KrmSecondaryButton("Réessayer") { reloadKey.value++ }
                    }
                } else {
                    // weight(1f) gives the scrolling form all the height left over in the sheet.
                    // This pins the action column after it to the bottom.
                    Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                        .padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)) {
                        KrmCard(padding = 0.dp) {
                            Text("Documents envoyés", color = S, style = KrmTheme.bodyFont, fontWeight = FontWeight.Bold)
                            // Worked example: with 3 sendable and 2 excluded this reads "3
                            // envoyé(s) · 2 exclu(s)". With 0 excluded the suffix is dropped and
                            // it reads "3 envoyé(s)".
                            Text("${sendable.size} envoyé(s)${if (excluded > 0) " · $excluded exclu(s)" else ""}",
                                color = G500, style = KrmTheme.captionFont)
                            // Iterates every document, not only sendable ones, so excluded
                            // documents are still listed. The count line above is the only place
                            // the two groups are told apart.
                            documents.forEach {
                                Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                                    Text(it.source, color = G500, style = KrmTheme.font(11, FontWeight.Bold),
                                        modifier = Modifier.width(44.dp))
                                    Text(it.number, color = TX, style = KrmTheme.bodyFont, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    Text(it.customerName, color = G700, style = KrmTheme.captionFont,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        // Shown whenever no selected document is sendable. canSend comes from the
                        // caller, so this banner does not itself disable sending.
                        if (sendable.isEmpty()) KrmErrorBanner("Aucun des documents sélectionnés ne peut être envoyé (un document doit d'abord être validé).")
                        // tooMany is computed by the caller. This line only reports the limit and
                        // the current sendable count.
                        if (tooMany) KrmErrorBanner("Trop de documents pour un seul e-mail : ${maxDocuments} maximum (${sendable.size} envoyables). Réduisez la sélection.")
                        customersWarning?.let {
                            // The card's background is the warning colour at half opacity, with
                            // the message text drawn in the full warning colour.
                            KrmCard(padding = 12.dp, containerColor = KrmTheme.warning.copy(alpha = 0.5f)) { Text(it, color = KrmTheme.warning, style = KrmTheme.captionFont) }
                        }
                        // A null account list is treated as empty, so the card always receives a
                        // list.
                        val accounts = context.accounts.orEmpty()
                        // Choosing an account writes its id into the shared account state, which
                        // sendDocumentGroup later receives.
                        DocAccountCard(accounts, account.value, { account.value = it })
                        // The recipients card gets the shared SnapshotStateList itself. Added or
                        // removed addresses are visible to the send call without any copying.
                        DocRecipientsCard(context.contacts.orEmpty(), to, 20)
                        KrmCard(padding = 12.dp) {
                            // Subject and body write every keystroke back into the caller's state
                            // holders.
                            OutlinedTextField(subject.value, { subject.value = it }, label = { Text("Objet") }, singleLine = true,
                                modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(body.value, { body.value = it }, label = { Text("Message") },
                                modifier = Modifier.fillMaxWidth().height(140.dp))
                        }
                        KrmCard(padding = 4.dp) {
                            Text("Pièces jointes", style = KrmTheme.bodyFont, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                val checked = mutableStateOf(attachPdf.value)
                                // The box shows the attachPdf value read during this composition.
                                // A tap writes attachPdf, and because attachPdf is read here, the
                                // row recomposes with the new value.
                                Checkbox(checked = checked.value, onCheckedChange = { attachPdf.value = it })
                                Column(Modifier.weight(1f)) { Text("PDF de chaque document", fontWeight = FontWeight.Bold); Text("Une pièce jointe PDF par document (${sendable.size})", color = G500, style = KrmTheme.captionFont) }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                val checked = mutableStateOf(attachFiles.value)
                                // Works the same way as the PDF option, but for the documents'
                                // imported files, tracked by attachFiles.
                                Checkbox(checked = checked.value, onCheckedChange = { attachFiles.value = it })
                                // totalFiles and maxMb are supplied by the caller. This line only
                                // displays them.
                                Column(Modifier.weight(1f)) { Text("Vos fichiers", fontWeight = FontWeight.Bold); Text("$totalFiles pièce(s) jointe(s) importée(s) des documents (plafond cumulé ${maxMb.formatLimit()} Mo par e-mail)", color = G500, style = KrmTheme.captionFont) }
                            }
                        }
                        KrmCard(padding = 12.dp) {
                            // Extra attachments are locked while sending.value is true, so the
                            // file list cannot change during a send.
                            MailAttachmentsField(
                                state = extraAttachments,
                                enabled = !sending.value,
                                pickerLabel = "Ajouter pièce",
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Sits outside the scrolling column, so errors and the send button stay
                    // visible however far the form is scrolled.
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing).padding(top = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A send failure is shown right above the button.
                        sendError.value?.let { KrmErrorBanner(it) }
                        if (sendable.isNotEmpty()) {
                            // The recap is skipped when nothing is sendable. Otherwise it follows
                            // the current state of both attachment checkboxes.
                            Text(docGroupRecap(sendable, attachPdf.value, attachFiles.value), color = G700, style = KrmTheme.font(13, FontWeight.Medium))
                        }
                        // Worked example for the label: while sending it reads "Envoi…"; with 3
                        // sendable it reads "Envoyer 3 document(s)"; with none it reads just
                        // "Envoyer". Whether the button is enabled depends on canSend alone. The
                        // click hands sendDocumentGroup the state holders themselves, not copies
                        // of their values.
                        KrmPrimaryButton(if (sending.value) "Envoi…" else "Envoyer${if (sendable.isEmpty()) "" else " ${sendable.size} document(s)"}", icon = Icons.AutoMirrored.Filled.Send, loading = sending.value, enabled = canSend, onClick = {
                            sendDocumentGroup(
                                repo = repo, canSend = canSend, scope = scope, account = account, sendable = sendable, to = to, extraAttachments = extraAttachments, onSent = onSent, store = store, sending = sending, sendError = sendError, subject = subject, body = body, attachPdf = attachPdf, attachFiles = attachFiles,
                            )
                        })
                        // Shown whenever the context has a null or empty account list.
                        if (context.accounts.isNullOrEmpty()) Text("Envoi impossible sans compte expéditeur.", color = G500, style = KrmTheme.captionFont)
                    }
                }
            }
    }
}
