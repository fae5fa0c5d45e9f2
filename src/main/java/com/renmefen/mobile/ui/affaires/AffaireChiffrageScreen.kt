package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
    val repo = remember(session, origin) { AffaireRepository(session, "api/v1/mobile/${origin.replace('_', '-')}") }
    val scope = rememberCoroutineScope()
    val isAo = origin == "appels_offres"
    val isDoc = origin == "documents"
    val data = remember(uuid) { mutableStateOf<AffaireChiffrage?>(null) }
    val docTotals = remember(uuid) { mutableStateOf<DocDetail?>(null) }
    val activeId = remember { mutableStateOf<Long?>(null) }
    val collapsed = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val placing = remember { mutableStateOf<Pair<ChiffrageProductHit, Double>?>(null) }
    val placeBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val detailLine = remember { mutableStateOf<ChiffrageLine?>(null) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    val addingToGroup = remember { mutableStateOf<Int?>(null) }
    val sectionGroup = remember { mutableStateOf<Int?>(null) }
    val commentGroup = remember { mutableStateOf<Int?>(null) }
    val loading = remember { mutableStateOf(true) }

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
    KrmScaffold(title = d?.affaire?.name ?: "Chiffrage", onBack = { nav.popBackStack() }) { padding ->
        AffaireChiffrageScreenContent(
            data, d?.canEdit == true, isAo, isDoc, docTotals, krmPrimary, activeId, collapsed, scope, repo, uuid,
            store, placing, placeBusy, error, detailLine, dialogError, addingToGroup, sectionGroup, commentGroup, loading,
        )(padding)
    }
    val active = activeId.value?.let { id -> d?.lines?.firstOrNull { it.id == id } }
    if (active != null) {
        ChiffrageLineDetailSheet(
            uuid, active, d, d?.canEdit == true,
            onDismiss = { activeId.value = null },
            onEdit = { activeId.value = null; detailLine.value = active },
            onSheet = { data.value = it },
            repoBase = "api/v1/mobile/${origin.replace('_', '-')}",
        )
    }
}
