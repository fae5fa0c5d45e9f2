package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.rememberMailAttachments
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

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
    val store = LocalAuthStore.current
    val accent = krmPrimary
    val scope = rememberCoroutineScope()
    val session = store.session
    // Keyed on the session, so a new session rebuilds the repository. With no session it is null,
    // the effect below exits early, and the sheet stays on the loading view.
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

    // Reruns when the repository or document changes, and then overwrites recipients, subject and
    // body with the server context. Any edits made before that are lost.
    LaunchedEffect(repo, uuid) {
        val r = repo ?: return@LaunchedEffect
        loading = true; error = null
        try {
            val c = r.sendContext(uuid)
            ctx = c
            // The server default account wins. Otherwise the first listed account is used. With no
            // accounts it stays null, which keeps canSend false.
            account = c.defaultAccountId ?: c.accounts?.firstOrNull()?.id
            to.clear()
            // Blank default addresses are dropped so they never count toward the recipient total
            // or enable sending.
            to.addAll((c.defaultTo ?: emptyList()).filter { it.isNotBlank() })
            subject = c.subject ?: ""
            body = c.body ?: ""
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        // This runs after both success and failure, so a failed load falls through to the error
        // banner instead of spinning.
        loading = false
    }

    val accounts = ctx?.accounts ?: emptyList()
    val contacts = ctx?.contacts ?: emptyList()
    // Subject and body must contain non-blank text, and they are trimmed only when sent. The
    // !sending check blocks a second tap while a send is in flight.
    val canSend = account != null && to.isNotEmpty() && subject.isNotBlank() && body.isNotBlank() && !sending

    fun send() {
        // With no account this returns silently, without the validation message below.
        val acc = account ?: return
        if (!canSend) {
            error = "Vérifiez le compte, les destinataires et le message."
            return
        }
        scope.launch {
            sending = true
            error = null
            try {
                val detail = repo!!.send(
                    uuid,
                    DocSendBody(acc, to.toList(), subject.trim(), body.trim(), attachPdf),
                    attachments.items.toList(),
                )
                // Called only after the server confirms the send. On failure the sheet stays open
                // with the error shown.
                onSent(detail)
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // Reset after both outcomes so the button becomes usable again after an error.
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
            when {
                // The spinner shows only on the first load. A later reload with a context already
                // present keeps the form visible.
                loading && ctx == null -> KrmLoading(message = "Préparation de l'envoi…")
                // Reached when loading finished without a context. The load error is shown if
                // there is one.
                ctx == null -> KrmErrorBanner(error ?: "Contexte d'envoi indisponible", modifier = Modifier.padding(KrmTheme.spacing))
                else -> {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                    ) {
                        // Shows send failures and the validation message above the form fields.
                        error?.let { KrmErrorBanner(it) }

                        DocAccountCard(accounts, account, { account = it })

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
                                Switch(checked = attachPdf, onCheckedChange = { attachPdf = it })
                            }
                        }

                        KrmCard(padding = 12.dp) {
                            // Attachment editing is locked while sending, so the files already
                            // passed to sendEmail are the ones sent.
                            MailAttachmentsField(attachments, enabled = !sending)
                        }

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
                        // With an empty account list the account stays null, so this explains why
                        // the button is disabled.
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
