/*
 * Shows one planner event's details and handles editing it, deleting it and the invoice prompt
 * after an edit. Remembered Compose state holds the detail, loading flag, error and dialog flags.
 * load() fills the detail from the repository when uuid changes, and again after an edit is saved,
 * bypassing the API cache. Early returns pick what renders: the invoice prompt when invoiceId is
 * set, the edit screen while editing, otherwise the read-only page with its menu and delete
 * dialog.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

@Composable
fun AgendaEventScreen(groupSlug: String, uuid: String, navController: NavController, invoiceId: String? = null) {
    val repository = LocalAgendaRepository.current
    val store = LocalAuthStore.current

    // Keyed on uuid, so moving to another event resets the detail to an empty AgendaEventDetail
    // instead of keeping the previous event's data. loading is not keyed, so it stays false after
    // the first finished load.
    var detail by remember(uuid) { mutableStateOf(AgendaEventDetail()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // The local var reads and writes through errorState, so setting it from coroutines and
    // callbacks triggers recomposition.
    var error: String? by errorState
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fetches the event detail; a failure is shown as the store's error text.
    suspend fun load() {
        // With no repository, load returns before loading is cleared, so the page stays in its
        // loading state.
        if (repository == null) return
        error = null
        try {
            detail = repository.show(uuid)
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        // Cleared on both success and failure, so the page then shows either the detail or the
        // error.
        loading = false
    }

    // Runs on first composition and again whenever uuid changes. The running load is cancelled if
    // the screen leaves composition.
    LaunchedEffect(uuid) {
        load()
    }

    // A non-null invoiceId replaces the whole screen with the prompt. Its primary action opens the
    // add-invoice form with this event's uuid as initialAgendaEventId.
    if (invoiceId != null) {
        PlaceholderScreen(
            config = PlaceholderConfig(
                androidTitle = "Wizyta edytowana",
                iosTitle = "Nowa wizyta utworzona",
                message = "Zmiany w wizycie zostały zapisane. Czy wystawić fakturę dla tej wizyty?",
                primaryLabel = "Wystaw fakturę",
            ),
            onPrimary = { navController.openFirst(groupSlug, "add-invoice", mapOf("initialAgendaEventId" to uuid)) },
            onBack = { navController.completeAction { it.popBackStack() } },
        )
        return
    }

    // While editing, the edit screen takes over the screen. On save it closes and reloads inside
    // ApiCacheBypass so the updated event is fetched fresh. Back only closes it.
    if (editing) {
        AgendaEditScreen(
            groupSlug = groupSlug,
            mode = AgendaEditScreen.Mode.AgendaEvent(uuid),
            navController = navController,
            onSaved = {
                editing = false
                scope.launch(ApiCacheBypass) { load() }
            },
            onBack = { editing = false },
        )
        return
    }

    // onRetry repeats load's fetch without the cache bypass and without touching loading.
    ModuleDetailPage(
        headerIcon = Icons.Filled.Sync,
        headerColor = { krmPrimary },
        headerTitle = "Wydarzenie",
        bodyLabel = "Informacje o wydarzeniu w plannerze",
        navController = navController,
        loading = loading,
        error = error,
        onRetry = { scope.launch { error = null; try { detail = repository!!.show(uuid) } catch (e: Exception) { error = store.errorText(e) } } },
        menuContent = { dismiss ->
            if (detail.canEdit) {
                DropdownMenuItem(
                    leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                    text = { Text("Edytuj") },
                    onClick = { editing = true; dismiss() },
                )
            }
            if (detail.canDelete) {
                DropdownMenuItem(
                    leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = KrmTheme.danger) },
                    text = { Text("Usuń", color = KrmTheme.danger) },
                    onClick = { confirmDelete = true; dismiss() },
                )
            }
        },
    ) {
        AgendaReadSection("Wydarzenie") {
            EvLine(Icons.Filled.Sync, detail.title, detail.dateLabel)
            // detail is a delegated var, so the null check cannot smart-cast description and it
            // must be unwrapped explicitly.
            if (detail.description != null) EvLine(Icons.Outlined.Description, detail.description!!, "Opis")
        }
        // The row shows whenever clientId is non-null, but a tap navigates only when the id is
        // also non-empty. With an empty id the row does nothing.
        if (detail.clientId != null) {
            Text("KLIENT", style = KrmTheme.font(11, FontWeight.SemiBold), color = KrmTheme.Gray.g500,
                modifier = Modifier.padding(top = 4.dp, start = 4.dp))
            AgendaReadSection {
                EvLine(
                    Icons.Filled.Person, detail.clientName ?: "Klient",
                    if (detail.isCompany) "Firma · biuro rachunkowe" else "Osoba prywatna",
                    onClick = {
                        val clientId = detail.clientId
                        if (!clientId.isNullOrEmpty()) {
                            navController.openFirst(groupSlug, "clients/$clientId")
                        }
                    },
                )
            }
        }
        // Shown if either the start or the end time is set. createdAt only appears inside this
        // section, so an event with only createdAt shows no time section.
        if (detail.startsAt != null || detail.endsAt != null) {
            Text("CZAS", style = KrmTheme.font(11, FontWeight.SemiBold), color = KrmTheme.Gray.g500,
                modifier = Modifier.padding(top = 4.dp, start = 4.dp))
            AgendaReadSection {
                detail.startsAt?.let { EvLine(Icons.Filled.HistoryEdu, it, "Data i godzina rozpoczęcia") }
                detail.endsAt?.let { EvLine(Icons.Outlined.Edit, it, "Data i godzina zakończenia") }
                detail.createdAt?.let { EvLine(Icons.Outlined.Edit, it, "Utworzono") }
            }
        }
    }

    // While deleting, confirm is disabled and its label shows progress. Success pops back through
    // completeChange. Failure puts the error text on the page. Both paths then clear deleting and
    // close the dialog.
    if (confirmDelete) {
        AccAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = "Usunąć wydarzenie?",
            body = "Wydarzenie zostanie usunięte i nie będzie widoczne w plannerze.",
            confirmTitle = if (deleting) "Usuwam…" else "Usuń",
            onConfirm = {
                deleting = true
                scope.launch {
                    try {
                        repository!!.delete(uuid)
                        navController.completeChange { it.popBackStack() }
                    } catch (e: Exception) {
                        error = store.errorText(e)
                    }
                    deleting = false
                    confirmDelete = false
                }
            },
            onDismiss = { confirmDelete = false },
            confirmDestructive = true,
            confirmEnabled = !deleting,
        )
    }
}
