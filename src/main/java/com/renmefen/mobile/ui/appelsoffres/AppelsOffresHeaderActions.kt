/*
 * Places the tender list's header buttons in the surrounding row, in order: AI analysis, new
 * tender, export and sort. The caller's state holders are passed through so that export uses the
 * same filter, search, archived and mine values as the list. The creation button only raises the
 * creating flag.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.KrmExportButton
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun androidx.compose.foundation.layout.RowScope.AppelsOffresHeaderActions(
    canCreate: Boolean,
    store: AuthStore,
    nav: NavController,
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    lc: ListControls,
    context: Context,
    creating: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    query: MutableState<String>,
    archived: MutableState<Boolean>,
    mine: MutableState<Boolean>,
) {
    // Réservé à la capability « appels_offres.ai ».
    if (canCreate && store.hasCapabilityOrUnknown("appels_offres.ai")) {
        // Shown only when canCreate holds and hasCapabilityOrUnknown passes for this key. The
        // route carries no arguments.
        IconButton(onClick = { nav.navigate("appels_offres_ai") }) {
            Icon(Icons.Filled.AutoAwesome, contentDescription = "Analyse IA")
        }
    }
    if (canCreate) {
        // Only sets creating to true; nothing here sets it back.
        IconButton(onClick = { creating.value = true }) {
            Icon(Icons.Filled.Add, contentDescription = "Nouvel appel d'offres")
        }
    }
    // The exporting flag drives this button's busy display. It is also handed to
    // exportAppelsOffres with the list's state.
    KrmExportButton(busy = exporting.value, onClick = {
        exportAppelsOffres(
            repo = repo,
            scope = scope,
            exporting = exporting,
            context = context,
            store = store,
            error = error,
            filter = filter,
            lc = lc,
            query = query,
            archived = archived,
            mine = mine,
        )
    })
    KrmSortMenuButton(lc, FALLBACK_SORTS)
}
