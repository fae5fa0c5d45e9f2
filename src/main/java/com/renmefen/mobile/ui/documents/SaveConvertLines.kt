/*
 * Checks the quantities typed per line, keyed by line id, then launches an asynchronous partial
 * conversion of the document and passes the returned detail to a callback. Compose state holders
 * carry the busy flag and error message that the UI reads, and small private helpers write them.
 * All validation runs before the coroutine starts.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun convertLinesBusy(convertLinesBusy: MutableState<Boolean>): Boolean {
    return convertLinesBusy.value
}

private fun convertLinesError(convertLinesError: MutableState<String?>): String? {
    return convertLinesError.value
}

// Checks the typed quantities, then converts the lines with a positive quantity into the target document.
internal fun saveConvertLines(
    repo: DocumentRepository?,
    convertLinesError: MutableState<String?>,
    lines: List<DocLine>,
    scope: CoroutineScope,
    qty: SnapshotStateMap<Long, String>,
    d: DocDetail,
    target: Pair<String,String>,
    store: AuthStore,
    convertLinesBusy: MutableState<Boolean>,
    onDone: (DocDetail) -> Unit
) {
    // Without a repository the call returns silently, with no error shown.
    val r = repo ?: return
    // A null parse result becomes -1.0, so it fails the negative check below, and a line without
    // an id throws here.
    val sel = lines.map { ln -> ln.id!! to (parseQty(qty[ln.id!!].orEmpty()) ?: -1.0) }
    if (sel.any { it.second < 0 }) {
        setConvertLinesError(convertLinesError, "Quantité illisible sur une ligne."); return
    }
    // Zero quantities are dropped, not rejected: quantities 2 and 0 keep only the first line.
    val kept = sel.filter { it.second > 0 }
    if (kept.isEmpty()) {
        setConvertLinesError(convertLinesError, "Gardez au moins une ligne avec une quantité."); return
    }
    scope.launch {
        setConvertLinesBusy(convertLinesBusy, true); setConvertLinesError(convertLinesError, null)
        try { onDone(r.convertPartial(d.uuid, target.first, kept)) }
        catch (e: Exception) { setConvertLinesError(convertLinesError, store.errorText(e)) }
        // Reached after success or a caught exception, so the busy flag is cleared either way.
        setConvertLinesBusy(convertLinesBusy, false)
    }
}

private fun setConvertLinesError(convertLinesError: MutableState<String?>, message: String?) {
    convertLinesError.value = message
}

private fun setConvertLinesBusy(convertLinesBusy: MutableState<Boolean>, busy: Boolean) {
    convertLinesBusy.value = busy
}
