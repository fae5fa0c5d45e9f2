/*
 * Builds the mail compose sheet, the AI reply sheet, and the helpers that derive reply and forward
 * subjects and the forwarded body. MailComposeSheet keeps every form field in a remembered
 * MutableState holder and passes them all to MailComposeSheetContent, whose Content() draws the
 * form. saveMail takes the same holders, so the submit step reads exactly what the form last
 * wrote. MailAiReplySheet works on its own: the chosen tone and optional instruction go to
 * repo.suggestReply, which fills an editable text that repo.compose then sends as a reply. Neither
 * sheet draws anything when there is no session.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.MailAttachmentItem
import com.renmefen.mobile.ui.components.MailAttachmentsState
import com.renmefen.mobile.ui.components.rememberMailAttachments
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Objet de réponse : « Re : » ajouté une seule fois. */
internal fun replySubject(s: String?): String =
    s.orEmpty().let { if (it.startsWith("Re:", ignoreCase = true) || it.startsWith("Re :", ignoreCase = true)) it else "Re : $it" }

/** Objet de transfert : « Tr : » ajouté une seule fois. */
internal fun forwardSubject(s: String?): String =
    s.orEmpty().let { if (it.startsWith("Tr:", ignoreCase = true) || it.startsWith("Tr :", ignoreCase = true)) it else "Tr : $it" }

/** Corps de transfert : en-tête du message d'origine puis son texte (ou son extrait). */
internal fun forwardBody(m: MailDetail, text: String?): String = buildString {
    // The two leading newlines leave blank lines above the separator, so the quoted header sits
    // below wherever the user starts typing.
    append("\n\n---------- Message transféré ----------\n")
    // Null parts are dropped before joining. Name "A" with email "a@b" gives "De : A <a@b>", and
    // both null gives "De : ".
    append("De : ${listOfNotNull(m.fromName, m.fromEmail?.let { "<$it>" }).joinToString(" ")}\n")
    // The Date line appears only when receivedAt is present, and the value is written exactly as
    // stored.
    m.receivedAt?.let { append("Date : $it\n") }
    append("Objet : ${m.subject.orEmpty()}\n\n")
    // The full text is used when given, otherwise the excerpt, otherwise nothing. The detail
    // screen passes null for a blank text, so an empty body also falls back to the excerpt.
    append(text ?: m.excerpt.orEmpty())
}

/**
 * Dépose le message (brouillon à valider) avec ses pièces jointes et les pièces d'origine gardées ;
 * [onDone] seulement après succès.
 */
internal fun saveMail(
    repo: CommunicationRepository, scope: CoroutineScope, originals: List<MailAttachment>, initialToName: String,
    attachments: MailAttachmentsState, replyToUuid: String?, forwardOf: MailDetail?, onDone: () -> Unit, store: AuthStore,
    saving: MutableState<Boolean>, error: MutableState<String?>, keptOriginals: SnapshotStateList<String>,
    to: MutableState<String>, cc: MutableState<String>, subject: MutableState<String>, body: MutableState<String>,
) {
    // The error is cleared before the request so an old message does not linger. saving returns to
    // false after compose either returns or throws an Exception.
    scope.launch {
        saving.value = true; error.value = null
        try {
            // An original is re-sent only if it is forwardable and its uuid is still in
            // keptOriginals. That list holds only non-null uuids, so a match implies uuid is
            // non-null and the `!!` holds. A missing name falls back to "Pièce jointe".
            val forwarded = originals.filter { it.isForwardable && it.uuid in keptOriginals }
                .map { MailAttachmentItem.Forwarded(it.uuid!!, it.name ?: "Pièce jointe") }
            // The address and subject are trimmed, while cc and body go out as typed. New
            // attachments come first and forwarded originals follow them.
            repo.compose(to.value.trim(), initialToName, cc.value, subject.value.trim(), body.value,
                attachments.items + forwarded, replyToUuid, forwardOf?.uuid)
            // onDone is reached only when compose returned without throwing.
            onDone()
        } catch (e: Exception) { error.value = store.errorText(e) }
        saving.value = false
    }
}

/** Feuille de rédaction : nouveau message, réponse ([replyToUuid]) ou transfert ([forwardedAttachmentDetail]). */
@Composable
fun MailComposeSheet(
    toEmail: String = "",
    toName: String? = null,
    subject: String = "",
    replyToUuid: String? = null,
    customerUuid: String? = null,
    forwardedBody: String? = null,
    forwardedAttachmentDetail: MailDetail? = null,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val store = LocalAuthStore.current
    // Without a session the composable returns before the bottom sheet exists, so nothing is shown
    // and onDismiss is never triggered from here.
    val session = store.session ?: return
    // The repository is rebuilt whenever the session object changes.
    val repo = remember(session) { CommunicationRepository(session) }
    val scope = rememberCoroutineScope()
    val attachments = rememberMailAttachments(customerUuid)
    // This is empty for a new message or a reply, because only a forward passes a detail.
    val originals = forwardedAttachmentDetail?.attachments.orEmpty()
    val error = remember { mutableStateOf<String?>(null) }
    // The remember calls have no keys, so toEmail, subject and forwardedBody are read only on
    // first composition and later parameter changes do not reset the fields.
    val to = remember { mutableStateOf(toEmail) }
    val cc = remember { mutableStateOf("") }
    val subjectState = remember { mutableStateOf(subject) }
    val body = remember { mutableStateOf(forwardedBody.orEmpty()) }
    val bodyEdited = remember { mutableStateOf(false) }
    // Les pièces transférables du message d'origine partent par défaut.
    val keptOriginals = remember { mutableStateListOf<String>().apply { addAll(originals.filter { it.isForwardable }.mapNotNull { it.uuid }) } }
    val saving = remember { mutableStateOf(false) }
    // This is recomputed on every recomposition. The address only needs an '@', and the subject
    // and body must be non-blank. For example, "a@b" with subject "  " is invalid.
    val valid = to.value.contains('@') && subjectState.value.isNotBlank() && body.value.isNotBlank()
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // A null toName becomes "". Content() is called with MailComposeSheetContent as receiver,
        // so it sees every holder listed here.
        with(MailComposeSheetContent(forwardedAttachmentDetail, toEmail, originals, attachments, valid, repo, scope, toName.orEmpty(),
            replyToUuid, onSent, store, error, to, cc, subjectState, body, bodyEdited, keptOriginals, saving)) { Content() }
    }
}

/**
 * Réponse proposée par l'IA : ton et consigne, génération, relecture puis dépôt de la réponse.
 * [draft] (réponse de Jules) pré-remplit le texte.
 */
@Composable
fun MailAiReplySheet(uuid: String, detail: MailDetail, draft: String?, onDismiss: () -> Unit, onSent: () -> Unit) {
    val store = LocalAuthStore.current
    // As in MailComposeSheet, no session means nothing is drawn.
    val session = store.session ?: return
    val repo = remember(session) { CommunicationRepository(session) }
    val scope = rememberCoroutineScope()
    // REPLY_TONES holds key-to-label pairs. The key of the first pair is the initial tone and is
    // what gets sent to suggestReply.
    var tone by remember { mutableStateOf(REPLY_TONES.first().first) }
    var instruction by remember { mutableStateOf("") }
    // The draft is read only once into the text field. The detail screen wraps this sheet in
    // key(aiDraft), so a new draft recreates the sheet instead of being ignored.
    var text by remember { mutableStateOf(draft.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Réponse IA", color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
            Text("À : ${detail.fromName ?: detail.fromEmail.orEmpty()}", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            error?.let { KrmErrorBanner(it) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when its key equals the current tone, and tapping it stores
                // that key.
                REPLY_TONES.forEach { (key, label) -> KrmChip(label, tone == key) { tone = key } }
            }
            KrmTextField("Consigne (facultatif)", instruction, { instruction = it }, singleLine = false, minLines = 2)
            // Generating and sending share the same busy flag. While either runs, this button is
            // disabled and the send button shows loading.
            KrmSecondaryButton(if (busy) "Génération…" else "Proposer une réponse", Modifier.fillMaxWidth(), icon = Icons.Filled.AutoAwesome,
                enabled = !busy) {
                scope.launch {
                    busy = true; error = null
                    // A non-null reply replaces whatever is in the text, including user edits. A
                    // null reply leaves the text unchanged.
                    try { repo.suggestReply(uuid, tone, instruction).reply?.let { text = it } } catch (e: Exception) { error = store.errorText(e) }
                    busy = false
                }
            }
            KrmTextField("Réponse proposée", text, { text = it }, singleLine = false, minLines = 8)
            // Sending requires non-blank text and a known sender address, because the reply goes
            // to fromEmail.
            KrmPrimaryButton("Envoyer", Modifier.fillMaxWidth(), icon = Icons.Filled.Email, loading = busy,
                enabled = text.isNotBlank() && detail.fromEmail != null) {
                scope.launch {
                    busy = true; error = null
                    try {
                        // The reply has no cc and its subject comes from replySubject. For
                        // example, subject "Devis" becomes "Re : Devis", and "RE: Devis" is left
                        // as is.
                        repo.compose(detail.fromEmail.orEmpty(), detail.fromName, null, replySubject(detail.subject), text, replyToUuid = uuid)
                        // onSent runs only after compose succeeds. On failure the sheet stays open
                        // with the error shown.
                        onSent()
                    } catch (e: Exception) { error = store.errorText(e) }
                    busy = false
                }
            }
        }
    }
}
