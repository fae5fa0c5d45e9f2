/*
 * Lists an element's tickets and lets the user open or create one through bottom sheets.
 * ElementTicketsSection fetches the tickets and the create permission from the repository, keyed
 * on the element uuid and a version counter. Both sheets bump that counter after a change, which
 * reruns the fetch and refreshes the list. A successful creation closes the create sheet and opens
 * the new ticket's sheet. ElementTicketCreateSheet keeps the form values in state and passes the
 * state holders themselves to submitElementTicket.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import kotlinx.coroutines.launch
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.theme.KrmTheme

/** Signalements de l'élément ; chaque ligne ouvre la fiche du signalement ([ElementTicketSheet]). */
@Composable
internal fun ElementTicketsSection(store: AuthStore, repo: MaintenanceRepository, elementUuid: String) {
    // Null means not loaded yet; tickets and can are remembered per elementUuid, so switching
    // element resets them to null until the next fetch returns.
    val tickets = remember(elementUuid) { mutableStateOf<List<ElementTicketDto>?>(null) }
    val can = remember(elementUuid) { mutableStateOf<ElementTicketCanDto?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Id of the ticket whose sheet is shown; null means no sheet.
    val opened = remember { mutableStateOf<Long?>(null) }
    // Bumped after each change made in the sheet, so the list shows the new status.
    val version = remember { mutableIntStateOf(0) }
    // Reruns on a new element or a bumped version; a failed fetch sets only the error text, so the
    // last loaded list stays on screen.
    LaunchedEffect(elementUuid, version.intValue) {
        runCatching { repo.elementTickets(elementUuid) }
            .fold({ tickets.value = it.items.orEmpty(); can.value = it.can; error.value = null }, { error.value = store.errorText(it) })
    }
    val list = tickets.value.orEmpty()
    val creating = remember { mutableStateOf(false) }
    // The count appears only when positive: 3 tickets give "3", an empty list gives null and no
    // count.
    Section("Signalements", list.size.takeIf { it > 0 }?.toString()) {
        // Hidden while can is null, so the create entry only appears after a fetch that allows it.
        if (can.value?.create == true) InfoLine(Icons.Filled.Add, "Nouveau signalement", onClick = { creating.value = true })
        error.value?.let { KrmErrorBanner(it) }
        // The empty message needs a finished load; while tickets is still null nothing is shown.
        if (tickets.value != null && list.isEmpty()) {
            Text("Aucun signalement.", Modifier.padding(14.dp), color = KrmTheme.Gray.g500, style = KrmTheme.bodyFont)
        }
        // Title joins number and title with " · ", falling back to "Signalement" when both are
        // null; the subtitle joins status and priority labels and becomes null if both are
        // missing; overdue tickets use the danger tint.
        list.forEachIndexed { i, t ->
            InfoLine(
                Icons.AutoMirrored.Filled.Assignment,
                listOfNotNull(t.ticketNumber, t.title).joinToString(" · ").ifBlank { "Signalement" },
                listOfNotNull(elementTicketStatusLabel(t.status, t.statusLabel).ifBlank { null }, t.priorityLabel).joinToString(" · ").ifBlank { null },
                tint = if (t.isOverdue == true) KrmTheme.danger else KrmTheme.Gray.g600,
                trailing = { Icon(Icons.Filled.ChevronRight, null) },
                onClick = { opened.value = t.id },
            )
            // Dividers go only between rows, so none follows the last one.
            if (i < list.size - 1) KrmDivider(indent = 46.dp)
        }
    }
    if (creating.value) {
        // Une fois créé, le signalement s'ouvre dans sa fiche.
        ElementTicketCreateSheet(store, repo, elementUuid, onDismiss = { creating.value = false }) { created ->
            creating.value = false
            // The bump refetches so the new ticket appears in the list behind its sheet.
            version.intValue++
            opened.value = created.id
        }
    }
    // onChanged bumps the version while the sheet stays open, so the list follows each status
    // change.
    opened.value?.let { id ->
        ElementTicketSheet(store, repo, id, onChanged = { version.intValue++ }, onDismiss = { opened.value = null })
    }
}

/** Nouveau signalement sur l'élément : titre, type, priorité et description. */
@Composable
internal fun ElementTicketCreateSheet(
    store: AuthStore,
    repo: MaintenanceRepository,
    elementUuid: String,
    onDismiss: () -> Unit,
    onCreated: (ElementTicketDto) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // The type starts at the key of the first ELEMENT_TICKET_TYPES pair, so that list must not be
    // empty.
    val type = remember { mutableStateOf(ELEMENT_TICKET_TYPES.first().first) }
    val priority = remember { mutableStateOf("normal") }
    val description = remember { mutableStateOf("") }
    // Ni assigné ni échéance à la création : l'assigné se choisit ensuite dans la fiche du signalement.
    val assignee = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val due = remember { mutableStateOf("") }
    // Set while the request runs; it disables the button and blocks dismissing the sheet.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Dismissal is ignored while busy, so the sheet stays open until the request ends.
    KrmModalBottomSheet({ if (!busy.value) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = KrmTheme.spacing)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Nouveau signalement", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            error.value?.let { KrmErrorBanner(it) }
            KrmTextField("Titre *", title.value, { title.value = it })
            ChipLine("Type", ELEMENT_TICKET_TYPES, type.value) { type.value = it }
            ChipLine("Priorité", ELEMENT_TICKET_PRIORITIES, priority.value) { priority.value = it }
            KrmTextField("Description", description.value, { description.value = it }, singleLine = false, minLines = 3)
            // The button is enabled only when the title has non-blank text and no request is
            // running.
            KrmPrimaryButton("Créer le signalement", loading = busy.value, enabled = title.value.isNotBlank() && !busy.value) {
                scope.launch {
                    // The state holders are passed themselves, so submitElementTicket can read the
                    // form values, set busy and error, and call onCreated.
                    submitElementTicket(repo, elementUuid, title, type, priority, description, assignee, due, null, busy, error, store, onCreated)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
