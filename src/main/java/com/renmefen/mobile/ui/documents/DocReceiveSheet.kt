/*
 * Loads the receive context for a document once per uuid and prefills each line's quantity with
 * its remaining amount. It then hosts a sheet whose body, DocReceiveSheetContent, receives every
 * state holder so its edits write back here. The date picker sits outside the sheet and opens
 * whenever picking is true.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

/** Réception d'une livraison sur un bon de commande : charge le contexte puis ouvre [DocReceiveSheetContent]. */
@Composable
fun DocReceiveSheet(
    uuid: String,
    onDismiss: () -> Unit,
    onRouteMissing: () -> Unit,
    onDone: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes. With no session it is null, so nothing
    // loads and the sheet stays empty.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    val ctx = remember { mutableStateOf<DocReceiveContext?>(null) }
    val qty = remember { mutableStateMapOf<Long, String>() }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val notes = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }

    // Keyed on uuid only, so a repository created later does not start the load again.
    LaunchedEffect(uuid) {
        if (repo == null) return@LaunchedEffect
        try {
            val c = repo.receiveContext(uuid)
            ctx.value = c
            // Chaque ligne est pré-remplie avec son reste à recevoir.
            for (l in c.lines ?: emptyList()) qty[l.lineId] = fmtQty(l.remaining)
        } catch (e: Exception) {
            // A missing route goes to the caller instead of being shown as an error text.
            if (e is ApiException && e.isRouteMissing) onRouteMissing()
            else error.value = store.errorText(e)
        }
    }

    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        // The state holders are passed by reference, so quantities, date, notes, busy and error
        // set inside the content update this screen.
        if (repo != null) DocReceiveSheetContent(
            repo, store, scope, uuid, onDismiss, onDone, error, ctx, qty, picking, date, notes, busy,
        )
    }
    // A cancelled pick (null) resets the date to today in LocalDate's ISO form, the same form as
    // the default.
    if (picking.value) {
        KrmDatePickerDialog(
            initial = date.value,
            onDismiss = { picking.value = false },
            onPicked = { picked -> date.value = picked ?: LocalDate.now().toString(); picking.value = false },
        )
    }
}
