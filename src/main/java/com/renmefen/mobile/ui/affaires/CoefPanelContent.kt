/*
 * Builds the coefficient panel as one lazy list, from top to bottom: an error or confirmation
 * banner, a read-only notice, the view's warning, then, once a view exists, its totals, one block
 * per nature section and the overheads. The composable changes no state itself. It reads the plain
 * values for error, done, view and loading to decide what to show. It passes the matching
 * MutableState holders, the scope, the repository and the callbacks unchanged to every
 * CoefSectionBlock. Every section therefore receives the same holder objects, not a set of its
 * own.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu du panneau des coefficients : messages, totaux, sections par nature
 * et frais généraux.
 */
@Composable
internal fun CoefPanelContent(
    repo: AffaireRepository?,
    store: AuthStore,
    uuid: String,
    group: Int?,
    view: CoefView?,
    loading: Boolean,
    canWrite: Boolean,
    lockable: Boolean,
    error: String?,
    done: String?,
    scope: CoroutineScope,
    viewState: MutableState<CoefView?>,
    refusedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    doneState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    editingState: MutableState<CoefEditTarget?>,
    pushingState: MutableState<Pair<CoefSection, Double>?>,
    onChanged: suspend () -> Unit,
    onDone: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // Bannière d'erreur, puis de confirmation seulement en l'absence d'erreur.
        error?.let { msg ->
            item {
                // Any non-null error is shown, even an empty string, because there is no blank
                // check here as there is for the warning below.
                Text(
                    msg,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        done?.takeIf { error == null }?.let { msg ->
            item {
                Text(
                    msg,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The read-only notice depends only on canWrite, so it can appear together with an error
        // banner; the same flag is also passed to each section.
        if (!canWrite) {
            item {
                Text(
                    "Lecture seule : ajustement des coefficients réservé à l'éditeur de l'affaire",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Avertissement porté par la vue, affiché s'il n'est pas vide.
        view?.warning?.takeIf { it.isNotBlank() }?.let { w ->
            item {
                Text(w, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
            }
        }
        when {
            // The branches are checked in order, and loading matters only when view is null, so a
            // view already on screen stays visible during a reload instead of being replaced by
            // this placeholder.
            view == null && loading -> item {
                Text("Chargement de l'estimation…", style = MaterialTheme.typography.labelMedium)
            }
            // With no view and no load in progress, for example after a failed load, only the
            // banners above remain.
            view == null -> Unit
            else -> {
                view.totals?.let { t ->
                    item {
                        CoefTotalsBlock(t)
                    }
                }
                // A null sections list counts as empty, so both null and an empty list show the
                // message below, while the totals above can still appear.
                val sections = view.sections.orEmpty()
                if (sections.isEmpty()) {
                    item {
                        Text(
                            "Aucune fourniture ni prestation chiffrée sur cette affaire.",
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // Keys are built from the nature, so natures must be distinct within the list,
                // because LazyColumn does not accept two items with the same key; natures A and B
                // give the keys "nature-A" and "nature-B".
                sections.forEach { section ->
                    item(key = "nature-${section.nature}") {
                        CoefSectionBlock(
                            section = section,
                            view = view,
                            canWrite = canWrite,
                            lockable = lockable,
                            scope = scope,
                            onDone = onDone,
                            repo = repo,
                            viewState = viewState,
                            uuid = uuid,
                            group = group,
                            store = store,
                            onChanged = onChanged,
                            refusedState = refusedState,
                            busyState = busyState,
                            editingState = editingState,
                            errorState = errorState,
                            doneState = doneState,
                            loadingState = loadingState,
                            pushingState = pushingState,
                        )
                    }
                }
                // Null or empty overheads add no item, so the list then ends after the sections.
                val overheads = view.overheads.orEmpty()
                if (overheads.isNotEmpty()) {
                    item(key = "overheads") {
                        OverheadsBlock(overheads)
                    }
                }
            }
        }
    }
}
