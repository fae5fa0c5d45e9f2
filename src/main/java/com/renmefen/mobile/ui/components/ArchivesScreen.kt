/*
 * Shows a searchable list of archived items fetched from "$apiBase/archived" and lets the user
 * restore one after confirming. The screen's state lives in remembered Compose values. The query
 * drives a keyed effect that calls load(), and load() sets the page, loading and error values that
 * decide what the box shows. Tapping Restaurer stores the row in confirm, which opens a dialog.
 * Confirming posts the restore, reloads, shows a snackbar and then navigates to the restored
 * item's route.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/// Formatage date unique : ISO → JJ/MM/AAAA (jour civil).
fun archiveDateLabel(iso: String?): String? {
    // Null or blank input gives null, so the caller's listOfNotNull drops the date from the
    // subtitle.
    if (iso.isNullOrBlank()) return null
    // The timestamp is moved to the device's time zone before formatting, so the day can differ
    // from the one in the string: an evening time at offset −05:00 shows as the next day in a zone
    // at +01:00. If parsing fails, the first ten characters of the raw string are shown instead.
    return runCatching {
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrElse { iso.take(10) }
}

/**
 * Écran Archivage réutilisable : recherche avec débounce, reconnexion
 * et confirmation de restauration. Une ligne = « nom · référence · date » +
 * Restaurer. On ouvre la fiche restaurée via [openRoute].
 */
@Composable
fun ArchivesScreen(
    nav: NavController,
    title: String,
    apiBase: String,
    noun: String,
    openRoute: (id: String) -> String,
) {
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val q = remember { mutableStateOf("") }
    val state = remember { mutableStateOf<ArchivePage?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<ArchiveRow?>(null) }
    val restoring = remember { mutableStateOf(false) }

    // With no session it returns at once and leaves every state value as it was.
    suspend fun load() {
        val s = session ?: return
        // The spinner shows only while no page has loaded yet; later reloads keep the current list
        // on screen until the new page replaces it.
        loading.value = state.value == null
        error.value = null
        try {
            // A blank query sends no parameters; otherwise the trimmed query goes as q, so "  abc
            // " searches for "abc".
            val params = if (q.value.isBlank()) emptyMap() else mapOf("q" to q.value.trim())
            state.value = ApiClient.call<ArchivePage>(s, "GET", "$apiBase/archived", params)
        } catch (e: Exception) {
            error.value = e.message ?: "Archives indisponibles."
        } finally { loading.value = false }
    }

    // Keyed on session and query: each keystroke cancels the running effect, even one still
    // waiting in delay, so only the query the user stops typing on is fetched.
    LaunchedEffect(session, q.value) {
        // A query of only spaces still waits, then loads with no parameters.
        val debounce = q.value.isNotEmpty()  // 1er chargement sans attente
        if (debounce) delay(store.runtime.searchDebounce)
        load()
    }
    OnReconnect { load() }

    KrmScaffold(title = title, onBack = { nav.popBackStack() }, snackbarHostState = snack) { pad -> Column(Modifier.fillMaxSize().padding(pad)) {
        KrmSearchBar(query = q.value, onQueryChange = { q.value = it }, placeholder = "Rechercher dans les archives…")
        Box(Modifier.fillMaxSize()) {
            // The order sets priority: the spinner wins, then an error, which hides any page
            // already loaded, then the empty message, then the list.
            when {
                loading.value -> KrmLoading(modifier = Modifier.padding(24.dp))
                error.value != null -> KrmErrorState(
                    message = error.value!!,
                    modifier = Modifier.padding(24.dp))
                state.value?.items.isNullOrEmpty() -> KrmEmptyState(
                    message = "Aucun élément archivé.",
                    modifier = Modifier.padding(24.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by uuid, so uuids must be unique within a page or LazyColumn
                    // throws.
                    items(state.value!!.items, key = { it.uuid }) { row ->
                        val sub = listOfNotNull(row.reference, archiveDateLabel(row.archivedAt)).joinToString(" · ")
                        KrmCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The text column takes 72% of the row width, and the weighted
                                // spacer pushes the button to the far end.
                                Column(Modifier.fillMaxWidth(0.72f)) {
                                    // The title falls back from name to reference to the generic
                                    // noun.
                                    Text(row.name ?: row.reference ?: noun, style = KrmTheme.font(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The subtitle joins reference and date with nulls dropped, so
                                    // it is empty only when both are missing, and then this second
                                    // line is left out.
                                    if (sub.isNotEmpty())
                                        Text(sub, style = KrmTheme.font(12), color = KrmTheme.Gray.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Spacer(Modifier.weight(1f))
                                // This only records the row; the dialog below opens while confirm
                                // is set.
                                KrmButton("Restaurer", onClick = { confirm.value = row })
                            }
                        }
                    }
                }
            }
        }
    } }

    // The dialog exists only while confirm holds a row; dismissing it or pressing either button
    // clears it.
    confirm.value?.let { row ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Restaurer « ${row.name ?: row.reference ?: noun} » ?", style = KrmTheme.font(16, FontWeight.Bold)) },
            text = { Text("Élément restauré et disponible normalement.", style = KrmTheme.font(14), color = KrmTheme.Gray.textMuted) },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    val s = session ?: return@TextButton
                    scope.launch {
                        restoring.value = true
                        try {
                            val restored = ApiClient.call<ArchiveRestored>(s, "POST", "$apiBase/${row.uuid}/restore")
                            // Reloading before the snackbar makes the list match the server after
                            // the restore.
                            load()
                            // showSnackbar suspends until the snackbar is dismissed or times out,
                            // so navigation waits for it.
                            restored.licenseNumber?.let {
                                snack.showSnackbar("$noun restauré. Code de connexion : $it")
                            } ?: snack.showSnackbar("$noun restauré.")
                            // Popping up to the start destination inclusively removes every entry,
                            // the start one included, so back from the restored item does not
                            // return here.
                            nav.navigate(openRoute(restored.id)) { popUpTo(nav.graph.startDestinationId) { inclusive = true } }
                        } catch (e: Exception) {
                            // Restore failures land here; load catches its own failures and shows
                            // them in the error state instead.
                            snack.showSnackbar(e.message ?: "Restauration impossible.")
                        } finally { restoring.value = false }
                    }
                }) { Text("Restaurer") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Annuler") } },
        )
    }
}
