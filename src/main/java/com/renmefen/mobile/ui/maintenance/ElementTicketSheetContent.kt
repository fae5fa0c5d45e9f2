/*
 * Shows a bottom sheet for one element ticket. It loads the ticket by id and offers status,
 * comment and assignment actions, each shown according to the ticket's `can` flags. Every change
 * goes through the local `act` helper, which calls the repository, reloads the ticket and reports
 * success through `onChanged`. The ticket, error text, busy flag and draft comment are remembered
 * Compose state shared by the main sheet and the assignee picker.
 */
package com.renmefen.mobile.ui.maintenance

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.launch

/**
 * Fiche de détail d'un ticket d'élément : changement de statut,
 * commentaire (joint au prochain changement de statut, ou envoyé seul)
 * et historique. Seules les actions autorisées par `can` sont proposées.
 */
@Composable
internal fun ElementTicketSheet(
    store: AuthStore,
    repo: MaintenanceRepository,
    id: Long,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds. Null with an error means the load failed; null
    // without one means it is still loading.
    var t by remember { mutableStateOf<ElementTicketDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while an action runs. It shows the progress bar and blocks the status chips and the
    // comment button.
    var busy by remember { mutableStateOf(false) }
    // Draft comment. It is cleared only inside the action lambda, after the repository call
    // returns, so a failed send keeps the text.
    var comment by remember { mutableStateOf("") }
    // Held as a MutableState object rather than delegated, so the info card can receive it and
    // flip it.
    val assigning = remember { mutableStateOf(false) }

    // Keyed on id, so a new id reloads the ticket. A successful load also clears any earlier
    // error.
    LaunchedEffect(id) {
        runCatching { repo.elementTicket(id) }.fold({ t = it; error = null }, { error = store.errorText(it) })
    }

    // The lambda runs with the repository as receiver. The ticket is re-fetched only if the action
    // succeeds, and `onChanged` fires only when both calls succeed. `busy` is reset after either
    // outcome.
    fun act(action: suspend MaintenanceRepository.() -> Unit) {
        busy = true
        scope.launch {
            runCatching { repo.action() }.fold(
                {
                    // Reloading makes the shown status and history match the server. If the reload
                    // fails, the error is shown but the previous ticket stays displayed.
                    runCatching { repo.elementTicket(id) }.fold({ t = it; error = null; onChanged() }, { error = store.errorText(it) })
                },
                { error = store.errorText(it) },
            )
            busy = false
        }
    }

    KrmModalBottomSheet(onDismiss) {
        // The sheet is capped at 92% of the height, and imePadding keeps the comment field above
        // the keyboard.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to "Ticket" while the ticket is not yet loaded.
                Text(
                    t?.title ?: "Ticket",
                    Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.headingFont,
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Fermer")
                }
            }

            // Local copy so the smart cast to non-null works in the branches below, which a
            // delegated var would not allow.
            val cur = t
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner also shows above a loaded ticket, for example after a failed action.
                if (error != null) KrmErrorBanner(error!!)
                when {
                    cur == null -> if (error == null) KrmLoading()
                    else -> {
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = krmPrimary)

                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // With the status right, every status becomes a clickable chip.
                            // Clicking the current status, or any chip while busy, does nothing.
                            // The draft is trimmed, and a blank one is sent as null, so no empty
                            // comment rides along.
                            ELEMENT_TICKET_STATUSES.forEach { (key, label) ->
                                when {
                                    cur.can?.status == true -> KrmSoftChip(
                                        label,
                                        selected = cur.status == key,
                                        onClick = {
                                            if (key != cur.status && !busy) act { elementTicketStatus(id, key, comment.trim().ifBlank { null }); comment = "" }
                                        },
                                    )
                                    // Sans droit de changement : seul le statut courant, en lecture seule.
                                    cur.status == key -> KrmSoftChip(cur.statusLabel ?: label, selected = true, onClick = {})
                                }
                            }
                        }

                        Section("Informations") { ElementTicketInfoCard(ticket = cur, assigning = assigning) }
                        val desc = cur.description
                        if (!desc.isNullOrBlank()) Section("Description") { ElementTicketComment(desc) }

                        // The field appears with either right. The button needs the comment right,
                        // so with only the status right the draft can only travel with the next
                        // status change.
                        if (cur.can?.comment == true || cur.can?.status == true) {
                            KrmTextField(
                                "Commentaire", comment, { comment = it }, placeholder =
                                if (cur.can?.status == true) "Joint au prochain changement de statut, ou envoyé seul"
                                else "Votre commentaire",
                                singleLine = false,
                                minLines = 2,
                            )
                            if (cur.can?.comment == true) {
                                KrmSecondaryButton(
                                    "Ajouter le commentaire", enabled = comment.isNotBlank() && !busy,
                                    onClick = { act { elementTicketComment(id, comment.trim()); comment = "" } },
                                )
                            }
                        }

                        // A missing history is treated as empty, and its size is passed to the
                        // section header.
                        val history = cur.history.orEmpty()
                        if (history.isNotEmpty())
                            Section("Historique", history.size.toString()) { ElementTicketHistory(history) }

                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }

    // Choix de l'assigné (ligne « Assigné à ») : les assignables du serveur, filtrés sur place.
    if (assigning.value) {
        // Remembered inside the `if`, so the list restarts empty each time the picker opens. The
        // effect loads once per opening with an empty query, and a failure is reported in the main
        // sheet's banner.
        val hits = remember { mutableStateOf<List<MaintUserHitDto>>(emptyList()) }
        LaunchedEffect(Unit) { runCatching { repo.searchUsers("") }.fold({ hits.value = it }, { error = store.errorText(it) }) }
        // The current assignee is preselected. Labels fall back from name to email to "Utilisateur
        // #id". A null selection assigns nothing.
        KrmSearchPickerSheet(
            "Assigner à", hits.value.map { KrmPickerItem(it.id, it.name ?: it.email ?: "Utilisateur #${it.id}", it.email) },
            t?.assignee?.id, onDismiss = { assigning.value = false },
        ) { userId -> if (userId != null) act { elementTicketAssign(id, userId) } }
    }
}
