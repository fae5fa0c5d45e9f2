/*
 * Loads the costing sheet of one record and lays out its toolbar, its body and every sheet or
 * dialog that edits it. The origin string picks the API base, and that same base serves the
 * repository, the PDF preview and the line detail sheet. All UI state lives in MutableState
 * holders created here and handed down: a sheet opens when its holder becomes non-null and closes
 * when the holder is reset. Writes made in child sheets return a whole new sheet that replaces
 * data, while the coefficient and copilot panels call reload instead.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.documents.DocDetail
import com.renmefen.mobile.ui.documents.DocumentRepository
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Chiffrage d'une affaire, d'un appel d'offres ou d'un document : [origin] est le module hôte
 * (« affaires », « appels_offres », « documents ») et fixe la base des appels.
 */
@Composable
fun AffaireChiffrageScreen(nav: NavController, uuid: String, origin: String) {
    val store = LocalAuthStore.current
    val session = store.session ?: return
    // Underscores become hyphens in the path, so origin "appels_offres" gives the base
    // "api/v1/mobile/appels-offres". The value is keyed on session and origin, so a change to
    // either builds a new repository.
    val repo = remember(session, origin) { AffaireRepository(session, "api/v1/mobile/${origin.replace('_', '-')}") }
    val scope = rememberCoroutineScope()
    val isAo = origin == "appels_offres"
    val isDoc = origin == "documents"
    // Keyed on uuid so that opening another record starts from an empty sheet instead of showing
    // the previous one.
    val data = remember(uuid) { mutableStateOf<AffaireChiffrage?>(null) }
    val docTotals = remember(uuid) { mutableStateOf<DocDetail?>(null) }
    // Holds the id of the line whose detail sheet is open, and is resolved against the current
    // lines further down.
    val activeId = remember { mutableStateOf<Long?>(null) }
    val collapsed = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Holds the product and quantity armed from the catalog while the user picks the line where
    // they go; null means nothing is armed.
    val placing = remember { mutableStateOf<Pair<ChiffrageProductHit, Double>?>(null) }
    val placeBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val detailLine = remember { mutableStateOf<ChiffrageLine?>(null) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    // Each of these three holds the lot index whose sheet is open; null keeps that sheet closed.
    val addingToGroup = remember { mutableStateOf<Int?>(null) }
    val sectionGroup = remember { mutableStateOf<Int?>(null) }
    val commentGroup = remember { mutableStateOf<Int?>(null) }
    val loading = remember { mutableStateOf(true) }
    val base = "api/v1/mobile/${origin.replace('_', '-')}"
    val context = LocalContext.current
    val showCoefs = remember { mutableStateOf(false) }
    val showCopilot = remember { mutableStateOf(false) }
    val previewMenu = remember { mutableStateOf(false) }
    val previewBusy = remember { mutableStateOf(false) }
    // Recharge la feuille après un changement fait ailleurs (coefficients, copilote).
    val reload: suspend () -> Unit = { data.value = repo.chiffrage(uuid) }

    // Runs again when uuid or origin changes. For documents, the totals come from a second call;
    // if that call fails, the sheet already loaded stays on screen and only the error is set.
    // loading is cleared on both outcomes.
    LaunchedEffect(uuid, origin) {
        loading.value = true
        try {
            data.value = repo.chiffrage(uuid)
            if (isDoc) docTotals.value = DocumentRepository(session).detail(uuid)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        loading.value = false
    }

    val d = data.value
    val editable = d?.canEdit == true
    // This list is empty until the sheet is loaded, which also hides the PDF action.
    val groups = d?.effectiveGroups.orEmpty()
    KrmScaffold(title = d?.affaire?.name ?: "Chiffrage", onBack = { nav.popBackStack() }, actions = {
        if (d != null && store.hasCapabilityOrUnknown("affaires.coefficients")) {
            IconButton(onClick = { showCoefs.value = true }) { Icon(Icons.Filled.Tune, "Coefficients") }
        }
        // Le copilote modifie le chiffrage de l'affaire : réservé à qui peut l'écrire.
        if (editable && origin == "affaires") {
            IconButton(onClick = { showCopilot.value = true }) { Icon(Icons.Filled.AutoAwesome, "Copilote Jules") }
        }
        // Aperçu PDF d'un lot : direct s'il n'y en a qu'un, sinon au choix.
        if (groups.isNotEmpty()) Box {
            // A single lot opens its preview at once, while several lots open a menu to choose
            // from. The button stays disabled while a download runs.
            IconButton(enabled = !previewBusy.value, onClick = {
                if (groups.size == 1) openChiffragePreview(context, session, base, uuid, groups[0].index, scope, store, previewBusy, error)
                else previewMenu.value = true
            }) { Icon(Icons.Filled.PictureAsPdf, "Aperçu PDF") }
            DropdownMenu(expanded = previewMenu.value, onDismissRequest = { previewMenu.value = false }) {
                // Each menu label joins number and label with " · " and falls back to the lot
                // position; for example, both null at index 2 gives "Lot 3".
                groups.forEach { g ->
                    DropdownMenuItem(
                        text = { Text(listOfNotNull(g.number, g.label).joinToString(" · ").ifBlank { "Lot ${g.index + 1}" }) },
                        onClick = {
                            previewMenu.value = false
                            openChiffragePreview(context, session, base, uuid, g.index, scope, store, previewBusy, error)
                        },
                    )
                }
            }
        }
    }) { padding ->
        AffaireChiffrageScreenContent(
            data, d?.canEdit == true, isAo, isDoc, docTotals, krmPrimary, activeId, collapsed, scope, repo, uuid,
            store, placing, placeBusy, error, detailLine, dialogError, addingToGroup, sectionGroup, commentGroup, loading,
        )(padding)
    }
    // The line is looked up in the latest sheet, so if a reload drops it, active becomes null and
    // the detail sheet closes.
    val active = activeId.value?.let { id -> d?.lines?.firstOrNull { it.id == id } }
    if (active != null) {
        // Edit closes this sheet before opening the edit sheet for the same line, so the two never
        // show together. onSheet swaps in the sheet that the detail sheet returns.
        ChiffrageLineDetailSheet(
            uuid, active, d, d?.canEdit == true,
            onDismiss = { activeId.value = null },
            onEdit = { activeId.value = null; detailLine.value = active },
            onSheet = { data.value = it },
            repoBase = base,
        )
    }
    // Only the chosen lot is passed to the catalog. Placing a product arms placing, while a direct
    // add replaces data.
    addingToGroup.value?.let { i ->
        // Le catalogue ajoute au lot dont on a touché « + ».
        ChiffrageCatalogSheet(
            repo, uuid, groups.filter { it.index == i },
            onDismiss = { addingToGroup.value = null },
            onPlace = { hit, qty -> placing.value = hit to qty },
            onAdded = { data.value = it },
        )
    }
    // The edit sheet is read-only for tenders even when the sheet reports canEdit.
    detailLine.value?.let { line ->
        ChiffrageLineEditSheet(
            line, editable && !isAo, repo, uuid, store, scope, data, dialogError,
            onDismiss = { detailLine.value = null },
        )
    }
    sectionGroup.value?.let { i ->
        ChiffrageNewLineSheet("section", i, repo, uuid, store, scope, data, onDismiss = { sectionGroup.value = null })
    }
    commentGroup.value?.let { i ->
        ChiffrageNewLineSheet("text", i, repo, uuid, store, scope, data, onDismiss = { commentGroup.value = null })
    }
    if (showCoefs.value) {
        // Documents take write access from their status and rights through
        // CoefRules.documentEditable; the other origins reuse canEdit. Locking is offered only
        // outside documents.
        val canWrite = if (isDoc) CoefRules.documentEditable(docTotals.value?.status, d?.canEdit, docTotals.value?.can?.update)
            else editable
        // A refusal message passed to onDismiss is shown in the screen banner after the panel
        // closes.
        CoefPanelSheet(
            repo, store, uuid, null, canWrite, lockable = !isDoc, onChanged = reload,
            onDismiss = { refused -> showCoefs.value = false; if (refused != null) error.value = refused },
        )
    }
    if (showCopilot.value) {
        AffaireCopilotSheet(repo, store, uuid, onChanged = reload, onDismiss = { showCopilot.value = false })
    }
}
