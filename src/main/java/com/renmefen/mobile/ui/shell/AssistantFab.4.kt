package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay

/**
 * Unknown or null modules fall back to the search icon.
 */
fun iconFor(r: SearchResult): ImageVector = when (r.module) {
    "affaires" -> Icons.Filled.Construction
    "customers" -> Icons.Filled.Business
    "tickets" -> Icons.Filled.SupportAgent
    "documents" -> Icons.Filled.Description
    "projects" -> Icons.Filled.Folder
    else -> Icons.Filled.Search
}

@Composable
internal fun AssistantSearchTab(
    state: AssistantState,
    repo: AssistantRepository?,
    nav: NavController,
    onDismiss: () -> Unit,
) {
    val t = KrmTheme
    val store = LocalAuthStore.current

    // Recherche debouncée, dès 2 caractères.
    LaunchedEffect(state.query, repo) {
        val q = state.query.trim()
        // Below two characters, results and error clear at once, with no delay.
        if (q.length < 2) {
            state.results = emptyList()
            state.searchError = null
            state.searching = false
            return@LaunchedEffect
        }
        // A new query or repo cancels this effect, so only input left unchanged for the debounce
        // period reaches the search.
        delay(store.runtime.searchDebounce)
        // With no repository, nothing is searched and earlier results stay.
        val r = repo ?: return@LaunchedEffect
        state.searching = true
        try {
            state.results = r.search(q).results ?: emptyList()
            state.searchError = null
        } catch (e: Exception) {
            // On failure, the previous results stay listed under the banner.
            state.searchError = store.errorText(e)
        }
        state.searching = false
    }

    Column(Modifier.fillMaxSize()) {
        KrmSearchBar(
            query = state.query,
            onQueryChange = { state.query = it },
            modifier = Modifier.padding(horizontal = t.spacing).padding(bottom = 8.dp),
            placeholder = "Affaire, client, document, ticket…",
        )

        // Erreur DANS l'assistant.
        state.searchError?.let {
            KrmErrorBanner(it, Modifier.padding(horizontal = t.spacing).padding(bottom = 8.dp))
        }

        // Groups by type, then module, then "Résultats", and regroups only when the results list
        // changes.
        val grouped = remember(state.results) {
            state.results.groupBy { it.type ?: it.module ?: "Résultats" }
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            when {
                state.query.trim().length < 2 -> item { AssistantHint() }
                // Existing results stay visible during a new search. The placeholder shows only
                // when there are none.
                state.searching && state.results.isEmpty() -> item { AssistantSearching() }
                state.results.isEmpty() -> item { assistantSearchNoResults(state) }
            }

            // Group keys are distinct, and the prefixes keep header and card keys apart.
            grouped.forEach { (type, items) ->
                item(key = "h-$type") { assistantSearchHeader(type, items) }
                item(key = "c-$type") { assistantSearchCards(items, onDismiss, nav) }
            }
        }
    }
}

/** Invitation affichée tant que la saisie fait moins de 2 caractères. */
@Composable
internal fun AssistantHint() {
    Text(
        "Tapez au moins 2 caractères pour chercher dans les affaires, clients, documents et tickets.",
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 24.dp),
        color = KrmTheme.Gray.g500,
        style = KrmTheme.captionFont,
    )
}

@Composable
internal fun AssistantSearching() {
    KrmLoading(message = "Recherche…")
}

@Composable
internal fun assistantSearchNoResults(state: AssistantState) {
    Text(
        "Aucun résultat pour « ${state.query.trim()} ».",
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 24.dp),
        color = KrmTheme.Gray.g500,
        style = KrmTheme.captionFont,
    )
}

/** En-tête d'un groupe de résultats, avec son nombre. */
@Composable
internal fun assistantSearchHeader(type: String, items: List<SearchResult>) {
    KrmSectionLabel(type, trailing = items.size.toString())
}

/** Les résultats d'un groupe dans une carte ; seuls les modules visibles s'ouvrent. */
@Composable
internal fun assistantSearchCards(items: List<SearchResult>, onDismiss: () -> Unit, nav: NavController) {
    val store = LocalAuthStore.current
    val visible = remember(store.modules) { ModuleRegistry.visible(store).map { it.id }.toSet() }
    KrmCard(Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 12.dp), padding = 0.dp) {
        AssistantSearchResults(items, onDismiss, nav, visible)(this)
    }
}
