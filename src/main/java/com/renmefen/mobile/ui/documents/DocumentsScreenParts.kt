/*
 * Provides the document list's filter options, its header and the snackbar for a group send.
 * DIRECTION_FILTERS pairs a direction value with its label, and the empty value selects every
 * document. DocHeader is stateless: the caller owns the query and gets each edit through
 * onQueryChange.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

// Sens du document (vide = tous).
internal val DIRECTION_FILTERS = listOf("" to "Tous", "selling" to "Ventes", "buying" to "Achats")

/** En-tête de la liste : titre, bouton « + » (si la création est permise) et recherche. */
@Composable
internal fun DocHeader(query: String, onQueryChange: (String) -> Unit, canCreate: Boolean, onCreate: () -> Unit) {
    KrmPageHeader(Icons.Filled.Description, "Documents") {
        // When canCreate is false, the "+" button is not composed at all, rather than shown
        // disabled.
        if (canCreate) IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, "Nouveau document", tint = krmPrimary) }
    }
    // The search bar is padded by the theme spacing on both sides and by 8dp below.
    KrmSearchBar(query, onQueryChange, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp), "Rechercher un document…")
}

/** Résumé de l'envoi groupé en snackbar. */
internal suspend fun groupSendOutcomeMessage(snackbar: SnackbarHostState, outcome: DocGroupSendOutcome) {
    // showSnackbar suspends until the snackbar is dismissed, so the calling coroutine waits here.
    snackbar.showSnackbar(outcome.displayMessage)
}
