/*
 * Builds the content of a bottom sheet for emailing a customer: pick a sending account, toggle
 * suggested recipients or type another address, enter a subject and message, attach files, then
 * send. All form state is hoisted, so the caller passes MutableState holders and a
 * SnapshotStateList, and these composables only read and write them. Tapping send launches
 * sendCustomerEmail in the caller's scope. That function marks the form busy, resolves
 * attachments, calls the repository, then runs onSent inside withCacheInvalidation(store). While
 * data is null only a loader is shown.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.MailAttachmentsState
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

/** Contenu de la feuille « Envoyer un e-mail » : comptes d'envoi,
 *  destinataires, objet, message, pièces jointes et le bouton « Envoyer ». */
@Composable
private fun ColumnScope.CustomerEmailSheetContent(
    to: SnapshotStateList<String>,
    repo: CustomerReadRepository?,
    scope: CoroutineScope,
    customerUuid: String,
    attachments: MailAttachmentsState,
    onSent: () -> Unit,
    store: AuthStore,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<CustomerEmailData?>,
    accountId: MutableState<Long?>,
    extra: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    // The header and send button sit outside the scrolling column, and the navigation bar and
    // keyboard insets pad the whole block, so the button stays reachable while typing.
    Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // En-tête fixe, visible en entier même si le formulaire défile.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Envoyer un e-mail",
                color = KrmTheme.Gray.g900,
                style = KrmTheme.headingFont,
                modifier = Modifier.weight(1f),
            )
            // Closing is disabled while busy, so the sheet cannot be dismissed in the middle of a
            // send.
            IconButton(onClick = onDismiss, enabled = !busy.value) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Fermer", tint = KrmTheme.Gray.g700)
            }
        }
        // weight(1f, fill = false) lets the form take only the height it needs, but shrink and
        // scroll when the sheet is short, so the button below is never pushed out.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner shows both send failures and the partial-attachment warning set after a
            // successful send.
            error.value?.let { KrmErrorBanner(it) }
            val d = data.value
            // Until the email data arrives, none of the fields are composed.
            if (d == null) {
                KrmLoading()
            } else {
                val accounts = d.accounts.orEmpty()
                if (accounts.isEmpty()) {
                    // With no account chips to tap, accountId cannot be picked here, and canSend
                    // stays false unless the caller already set it.
                    Text(
                        "Aucun compte d'envoi n'est disponible pour votre utilisateur.",
                        color = KrmTheme.warning, style = KrmTheme.captionFont,
                    )
                } else {
                    Text("Depuis", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        accounts.forEach { a ->
                            val label = a.label ?: "Compte #${a.id}"
                            // This works as a single choice: a tap overwrites accountId, and only
                            // the chip whose id equals it is shown selected.
                            KrmSoftChip(
                                label = label,
                                selected = accountId.value != null && accountId.value == a.id,
                                onClick = { accountId.value = a.id },
                            )
                        }
                    }
                }
                Text("À", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                // FlowRow wraps the recipient chips onto extra lines instead of clipping them.
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { recipientChips(d, to) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    KrmTextField(
                        label = null,
                        value = extra.value,
                        onValueChange = { extra.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "Autre adresse e-mail",
                        keyboardType = KeyboardType.Email,
                    )
                    IconButton(onClick = {
                        val e = extra.value.trim()
                        if (e.contains('@') && e !in to) to.add(e)
                        extra.value = ""
                    }) {
                        Icon(imageVector = Icons.Default.Add, contentDescription = "Ajouter", tint = krmPrimary)
                    }
                }
                KrmTextField(
                    value = subject.value,
                    onValueChange = { subject.value = it.take(255) },
                    label = "Objet",
                )
                KrmTextField(
                    value = body.value,
                    onValueChange = { body.value = it },
                    label = "Message",
                    singleLine = false,
                    minLines = 5,
                )
                // Attachments cannot be changed while a send is running.
                MailAttachmentsField(state = attachments, enabled = !busy.value)
            }
        }
        // A subject or message made only of spaces counts as empty and keeps the button disabled.
        val canSend = !busy.value && accountId.value != null && to.isNotEmpty() &&
            !subject.value.isBlank() && !body.value.isBlank()
        KrmPrimaryButton(
            text = "Envoyer",
            onClick = {
                val r = repo ?: return@KrmPrimaryButton
                scope.launch {
                    // The coroutine runs in the caller's scope. If that scope is cancelled,
                    // sendCustomerEmail resets busy before rethrowing.
                    sendCustomerEmail(
                        repo = r, customerUuid = customerUuid, to = to,
                        attachments = attachments, onSent = onSent, store = store,
                        busy = busy, error = error, accountId = accountId,
                        subject = subject, body = body,
                    )
                }
            },
            enabled = canSend,
            loading = busy.value,
            modifier = Modifier.padding(KrmTheme.spacing),
        )
    }
}

/** Chips d'adresses suggérées : cocher ajoute le destinataire, décocher le retire. */
@Composable
private fun recipientChips(d: CustomerEmailData, to: SnapshotStateList<String>) {
    // One chip per suggested recipient, as the data serves them in a single list.
    d.recipients.orEmpty().forEach {
        // Each chip reads and edits the shared recipient list directly, with no local state.
        RecipientChip(it.email, to)
    }
}

/** Chip d'adresse cochable. */
@Composable
private fun RecipientChip(
    email: String,
    to: SnapshotStateList<String>,
) {
    // Selection is derived from membership in the list, so typing a suggested address in the free
    // field also shows its chip as selected.
    KrmSoftChip(
        label = email,
        selected = email in to,
        onClick = {
            if (email in to) to.remove(email) else if (email !in to) to.add(email)
        },
    )
}

/**
 * Performs one send attempt against the form's shared state, reporting through busy and error
 * instead of returning a result.
 */
private suspend fun sendCustomerEmail(
    repo: CustomerReadRepository,
    customerUuid: String,
    to: MutableList<String>,
    attachments: MailAttachmentsState,
    onSent: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    accountId: MutableState<Long?>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    // The previous error is cleared so a banner only ever describes this attempt. Busy is reset at
    // the end after both success and failure, and before a cancellation is rethrown.
    busy.value = true; error.value = null
    // An exception from attachment resolution, the missing-account check or the repository call
    // leaves the form as it was, and only sets the error message.
    try {
        // Résout les pièces jointes juste avant l'envoi.
        val resolved = resolveMailAttachments(repo, attachments)
        // When accountId is null, kotlin.error throws an IllegalStateException before any request
        // is made. The catch below then shows its message, "compte manquant". to.toList() sends a
        // copy of the current recipients.
        repo.sendCustomerEmail(
            customerUuid,
            NewCustomerEmail(
                accountId = accountId.value ?: kotlin.error("compte manquant"),
                to = to.toList(), subject = subject.value, body = body.value,
                attachments = resolved.ok,
            ),
        )
        // onSent is reached only after the repository call returned without throwing.
        withCacheInvalidation(store) { onSent() }
        // Only the attachments that resolved were sent. A failed count, e.g. 2, is reported in the
        // error banner as a warning, because the email itself already went out.
        if (resolved.failed > 0) {
            error.value = "E-mail envoyé, mais ${resolved.failed} pièce(s) jointe(s) n’ont pas pu être ajoutée(s) (trop volumineuse(s) ou indisponible(s))."
        }
    } catch (e: CancellationException) { busy.value = false; throw e
    } catch (e: Throwable) { error.value = e.message ?: "échec de l'envoi" }
    busy.value = false
}
