/*
 * Renders the sheet for writing a new message, a reply or a forward: a scrolling column of
 * address, subject and body fields, a checklist of the original message's attachments, an
 * attachment picker and a send button. Every editable value is a state object supplied by the
 * caller, so edits made here recompose the sheet and are passed to saveMail when the user sends.
 * Kept original attachments are tracked by uuid in keptOriginals. The saving and error states
 * drive the button's loading look and the error banner.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.appelsoffres.fmtBytes
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.MailAttachmentsState
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: each field is either a fixed input for one sheet or a shared state
 * object whose changes recompose Content.
 */
internal class MailComposeSheetContent(
    private val forwardOf: MailDetail?,
    private val initialTo: String,
    private val originals: List<MailAttachment>,
    private val attachments: MailAttachmentsState,
    private val valid: Boolean,
    private val repo: CommunicationRepository,
    private val scope: CoroutineScope,
    private val initialToName: String,
    private val replyToUuid: String?,
    private val onDone: () -> Unit,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val to: MutableState<String>,
    private val cc: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val bodyEdited: MutableState<Boolean>,
    private val keptOriginals: SnapshotStateList<String>,
    private val saving: MutableState<Boolean>,
)
{
    /**
     * Declared on ColumnScope, so it can only be invoked from inside a caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // heightIn caps the sheet at 680dp and verticalScroll scrolls whatever exceeds it, while
        // imePadding keeps the fields above the keyboard.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing)
                .padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (forwardOf != null) "Transférer"
                else if (initialTo.isBlank()) "Nouveau message" else "Répondre",
                color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold),
            )
            error.value?.let { KrmErrorBanner(it) }
            KrmTextField("À", to.value, { to.value = it }, placeholder = "adresse@exemple.fr", keyboardType = KeyboardType.Email)
            KrmTextField("Copie (facultatif)", cc.value, { cc.value = it }, keyboardType = KeyboardType.Email)
            KrmTextField("Objet", subject.value, { subject.value = it })
            // bodyEdited is only ever set to true here, so it stays true even if the user restores
            // the original text.
            KrmTextField("Message", body.value, { body.value = it; bodyEdited.value = true }, minLines = 8)
            // Pièces du message d'origine : chacune décochable ; les pièces non transférables
            // sont affichées mais désactivées.
            if (originals.isNotEmpty()) {
                Text("Pièces du message d'origine", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                for (a in originals) {
                    // An attachment without a uuid cannot be added to keptOriginals, even when it
                    // is forwardable.
                    val u = a.uuid; val forwardable = a.isForwardable
                    Row(
                        Modifier.fillMaxWidth().then(
                            if (forwardable && u != null) Modifier.clickable {
                                if (u in keptOriginals) keptOriginals.remove(u) else keptOriginals.add(u)
                            } else Modifier
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // checked also requires forwardable, so a non-forwardable uuid never shows
                        // as ticked even if it sits in keptOriginals.
                        Checkbox(
                            checked = forwardable && u in keptOriginals,
                            onCheckedChange = { v ->
                                if (u != null) {
                                    // The checkbox sets membership from its new value rather than
                                    // toggling.
                                    if (v) keptOriginals.add(u) else keptOriginals.remove(u)
                                }
                            },
                            enabled = forwardable,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(a.name ?: "Pièce jointe", color = if (forwardable) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                                style = KrmTheme.font(14, FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Forwardable attachments show their size; the others explain why they
                            // will not be sent, with blocked taking precedence.
                            val hint = when {
                                forwardable -> fmtBytes(a.size)
                                a.blocked == true -> "bloquée (analyse de sécurité) : non transférée"
                                else -> "non rangée : non transférée"
                            }
                            hint?.let {
                                // blocked is compared with true, so a null value counts as not
                                // blocked and uses the grey colour.
                                Text(it, color = if (a.blocked == true) KrmTheme.danger else KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                            }
                        }
                    }
                }
            }
            // The picker is disabled while a send is in progress.
            MailAttachmentsField(attachments, enabled = !saving.value)
            // Enabled only when valid is true and no send is running, so a second tap during
            // sending does nothing.
            KrmPrimaryButton(if (saving.value) "Envoi…" else "Envoyer", icon = Icons.Filled.Email,
                loading = saving.value, enabled = valid && !saving.value) {
                // saveMail receives the same state objects shown here, including keptOriginals, so
                // it reads the user's current edits and selections.
                saveMail(repo, scope, originals, initialToName, attachments, replyToUuid, forwardOf, onDone, store,
                    saving, error, keptOriginals, to, cc, subject, body)
            }
        }
    }
}
