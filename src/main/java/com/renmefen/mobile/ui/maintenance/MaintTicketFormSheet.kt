/*
 * Fetches a contract's ticket form data and posts new client tickets through ApiClient, and shows
 * the bottom sheet used to fill in such a ticket. The sheet keeps every field in its own
 * remembered state. It loads the form data once per contractUuid and hands all of that state to
 * submitMaintTicket when the button is pressed. The loaded contact list feeds two places: the
 * contact checkboxes, and the requester chips, whose selection copies the contact's details into
 * the name, e-mail and phone fields through pickRequester. ChipLine and CheckLine are shared row
 * builders for single-choice chips and toggle rows.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.tickets.TICKET_CREATE_CHANNELS
import com.renmefen.mobile.ui.tickets.TICKET_CREATE_PRIORITIES
import com.renmefen.mobile.ui.tickets.TICKET_TYPES
import kotlinx.coroutines.launch

/** Données du formulaire : éléments et contacts du contrat, valeurs par défaut. */
suspend fun MaintenanceRepository.ticketForm(session: SessionStore.Session, contractUuid: String): MaintTicketFormDto =
    ApiClient.call(session, MaintTicketFormDto::class.java, "GET", "api/v1/mobile/maintenance/contracts/$contractUuid/ticket-form")

/** Crée un ticket client rattaché au contrat. */
suspend fun MaintenanceRepository.createTicket(
    session: SessionStore.Session, contractUuid: String, fields: Map<String, Any?>,
): MaintTicketCreatedDto =
    ApiClient.call(session, MaintTicketCreatedDto::class.java, "POST", "api/v1/mobile/maintenance/contracts/$contractUuid/tickets", body = fields)

/** Fiche « Nouveau ticket client » ouverte depuis un contrat. */
@Composable
fun MaintTicketFormSheet(
    repo: MaintenanceRepository,
    contractUuid: String,
    customerLabel: String?,
    onDismiss: () -> Unit,
    onCreated: (MaintTicketCreatedDto) -> Unit,
) {
    // The store supplies the session and errorText. The session is read both when loading and at
    // click time, and a null session makes either path end quietly.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The form stays null until the load succeeds. Until then the element and contact sections are
    // hidden, and the requester row shows only the free-text bubble.
    val form = remember { mutableStateOf<MaintTicketFormDto?>(null) }
    val subject = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // The initial values "question", "normal" and "phone" also act as markers for the load below:
    // a default replaces a field only while it still holds its initial value.
    val type = remember { mutableStateOf("question") }
    val priority = remember { mutableStateOf("normal") }
    val channel = remember { mutableStateOf("phone") }
    // No input in this sheet edits assignedTo. Only a server default can set it, and it is then
    // passed on to submitMaintTicket.
    val assignedTo = remember { mutableStateOf<Long?>(null) }
    // Sets of ids let a toggle add or remove an id without ever creating duplicates.
    val elementIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val contactIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Holds the id of the contact chosen as requester, which marks the selected chip; null means
    // free entry.
    val requesterFrom = remember { mutableStateOf<Long?>(null) }
    val reqName = remember { mutableStateOf("") }
    val reqEmail = remember { mutableStateOf("") }
    val reqPhone = remember { mutableStateOf("") }
    // This composable only reads busy, to block dismissal and the create button; busy and error
    // are both handed to submitMaintTicket.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Charge éléments, contacts et défauts ; un défaut ne remplace qu'un champ encore vide ou initial.
    LaunchedEffect(contractUuid) {
        // With no session the effect just ends, so the form stays null and no error is shown.
        val session = store.session ?: return@LaunchedEffect
        // Any failure of the request sets the banner text from store.errorText and leaves the form
        // null, which keeps the element and contact sections hidden.
        runCatching { repo.ticketForm(session, contractUuid) }
            .onSuccess { f ->
                form.value = f
                // Each default is compared with the current value. For example, if "Fuite" was
                // typed into the subject before the response arrives, the default subject is
                // dropped. A type picked and then set back to "question" still counts as initial
                // and gets overwritten.
                f.defaults?.let { d ->
                    d.subject?.let { if (subject.value.isBlank()) subject.value = it }
                    d.type?.let { if (type.value == "question") type.value = it }
                    d.priority?.let { if (priority.value == "normal") priority.value = it }
                    d.channel?.let { if (channel.value == "phone") channel.value = it }
                    d.assignedTo?.let { if (assignedTo.value == null) assignedTo.value = it }
                    d.requesterName?.let { if (reqName.value.isBlank()) reqName.value = it }
                    d.requesterEmail?.let { if (reqEmail.value.isBlank()) reqEmail.value = it }
                    d.requesterPhone?.let { if (reqPhone.value.isBlank()) reqPhone.value = it }
                }
            }
            .onFailure { error.value = store.errorText(it) }
    }

    // The first argument ignores dismiss requests while busy, and skipPartiallyExpanded opens the
    // sheet straight to its full height.
    KrmModalBottomSheet(
        { if (!busy.value) onDismiss() },
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        KrmTheme.cardBackground,
    ) {
        // Height is capped at 92% of the sheet. The navigation bar and keyboard insets are padded,
        // and the content scrolls so lower fields stay reachable above the keyboard.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding().imePadding()
                .padding(horizontal = KrmTheme.spacing).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Nouveau ticket client", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            // One banner shows both load errors and any error written through the state passed to
            // submitMaintTicket.
            error.value?.let { KrmErrorBanner(it) }
            // The customer block is left out when the label is null or blank.
            if (!customerLabel.isNullOrBlank()) {
                Text("Client", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                Text(customerLabel, color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
            }
            // The asterisk matches the button rule below, where the subject is the only required
            // field.
            KrmTextField("Objet *", subject.value, { subject.value = it }, capitalization = KeyboardCapitalization.Sentences)
            KrmTextField("Description", description.value, { description.value = it }, singleLine = false, minLines = 3, capitalization = KeyboardCapitalization.Sentences)
            // Picking a chip only sets the value and never clears it, so exactly one type,
            // priority and channel is always chosen.
            ChipLine("Type", TICKET_TYPES, type.value) { type.value = it }
            ChipLine("Priorité", TICKET_CREATE_PRIORITIES, priority.value) { priority.value = it }
            ChipLine("Canal", TICKET_CREATE_CHANNELS, channel.value) { channel.value = it }

            // takeIf also hides the heading when the list is empty, not only when it is null.
            form.value?.elements?.takeIf { it.isNotEmpty() }?.let { els ->
                Text("Éléments concernés", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // ElementNoneBubble receives the same id set that the element chips toggle.
                    ElementNoneBubble(elementIds)
                    els.forEach { el ->
                        KrmChip(el.label, el.id in elementIds.value) {
                            // A tap toggles the id: with {3}, tapping element 3 gives {} and
                            // tapping element 5 gives {3, 5}.
                            elementIds.value = if (el.id in elementIds.value) elementIds.value - el.id else elementIds.value + el.id
                        }
                    }
                }
            }
            form.value?.contacts?.takeIf { it.isNotEmpty() }?.let { cs ->
                Text("Contacts", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                // CheckLine passes the new checked state, so true adds the contact id and false
                // removes it.
                cs.forEach { c -> CheckLine(c.label, c.id in contactIds.value) { contactIds.value = if (it) contactIds.value + c.id else contactIds.value - c.id } }
            }

            Text("Demandeur", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
            // Unlike the contacts section, this row is drawn even before the form loads. A chip is
            // selected when requesterFrom equals its id.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FreeTextRequesterBubble(requesterFrom, reqName, reqEmail, reqPhone)
                // orEmpty leaves only the free-text bubble while the form is null or has no
                // contacts.
                form.value?.contacts.orEmpty().forEach { c ->
                    KrmChip(c.label, requesterFrom.value == c.id) { pickRequester(requesterFrom, reqName, reqEmail, reqPhone, c) }
                }
            }
            // These fields stay editable after a contact is picked, and editing them leaves
            // requesterFrom unchanged.
            KrmTextField("Nom", reqName.value, { reqName.value = it }, capitalization = KeyboardCapitalization.Words)
            KrmTextField("E-mail", reqEmail.value, { reqEmail.value = it }, keyboardType = KeyboardType.Email)
            KrmTextField("Téléphone", reqPhone.value, { reqPhone.value = it }, keyboardType = KeyboardType.Phone)

            // The button is enabled only with a non-blank subject and no send in progress; busy
            // also drives its loading spinner.
            KrmPrimaryButton(
                "Créer le ticket",
                loading = busy.value,
                enabled = subject.value.isNotBlank() && !busy.value,
                onClick = {
                    val session = store.session ?: return@KrmPrimaryButton
                    scope.launch {
                        // The coroutine runs in the composition scope, so removing the sheet
                        // cancels it. requesterFrom is not among the arguments, so the requester
                        // is carried only by the three text fields.
                        submitMaintTicket(
                            repo, store, session, contractUuid, onCreated, onDismiss, busy, error,
                            subject, description, type, priority, channel, assignedTo, elementIds, contactIds,
                            reqName, reqEmail, reqPhone,
                        )
                    }
                },
            )
            // The spacer adds room below the button at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Demandeur repris de la fiche [contact] ; null = saisie libre (les champs restent tels quels). */
internal fun pickRequester(
    requesterFrom: MutableState<Long?>,
    reqName: MutableState<String>,
    reqEmail: MutableState<String>,
    reqPhone: MutableState<String>,
    contact: MaintTicketFormContactDto?,
) {
    // The id is stored before the null check, so passing null clears the chip selection while
    // keeping the typed text.
    requesterFrom.value = contact?.id
    if (contact == null) return
    // orEmpty means a contact without a phone replaces any typed phone with an empty string rather
    // than keeping it.
    reqName.value = contact.name.orEmpty()
    reqEmail.value = contact.email.orEmpty()
    reqPhone.value = contact.phone.orEmpty()
}

/** Libellé puis rangée de puces à choix unique. */
@Composable
internal fun ChipLine(label: String, options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    Text(label, color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each pair is (id, text): the text is shown and the id is compared and returned. For
        // example, with ("urgent", "Urgente") the chip reads Urgente and is selected when value is
        // "urgent".
        options.forEach { (id, text) -> KrmChip(text, value == id) { onPick(id) } }
    }
}

/** Ligne cochable (la ligne entière bascule la case). */
@Composable
private fun CheckLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap on the row inverts checked, while the Checkbox calls onChange with its own new value;
    // both paths give the same result.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
    }
}
