package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Valide les quantites saisies puis enregistre la reception ; `onDone` recoit le bon a jour. */
fun saveDocReceive(
    repo: DocumentRepository?,
    scope: CoroutineScope,
    ctxState: MutableState<DocReceiveContext?>,
    qty: SnapshotStateMap<Long, String>,
    errorState: MutableState<String?>,
    onDone: (DocDetail) -> Unit,
    uuid: String,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    dateState: MutableState<String>,
    notesState: MutableState<String>,
) {
    // Without a repository or context, nothing happens and no error shows.
    val r = repo ?: return
    val ctx = ctxState.value ?: return
    // Une saisie illisible est marquee -1.0 pour etre signalee ci-dessous.
    val lines = ctx.lines.orEmpty().map { l ->
        val raw = qty[l.lineId] ?: ""
        l.lineId to (parseQty(raw) ?: -1.0)
    }
    when {
        // Checked first so an unreadable line gets its own message, not the empty-entry one.
        lines.any { it.second < 0.0 } -> {
            errorState.value = "Quantité illisible sur une ligne."
            return
        }
        // Zero lines are still sent; only an all-zero form is refused.
        lines.none { it.second > 0.0 } -> {
            errorState.value = "Saisissez au moins une quantité reçue."
            return
        }
    }
    scope.launch {
        busyState.value = true
        errorState.value = null
        try {
            val detail = r.receive(uuid, dateState.value, notesState.value.trim().ifBlank { null }, lines)
            onDone(detail)
        } catch (e: Exception) {
            errorState.value = store.errorText(e)
        }
        // Runs after success or a caught error, unlocking the form either way.
        busyState.value = false
    }
}
