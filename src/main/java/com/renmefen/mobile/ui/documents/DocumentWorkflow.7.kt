package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

// Bottom sheet that lets the user choose the quantities of each line to carry
// into the new document (0 excludes the line).
@Composable
fun DocConvertLinesSheet(d: DocDetail, target: Pair<String, String>, onDismiss: () -> Unit, onDone: (DocDetail) -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // This is null while there is no session. It is rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Only product and service lines with an id are offered, and any other line type never appears
    // in the sheet. A null line list gives an empty sheet.
    val lines = remember(d) { (d.lines ?: emptyList()).filter { it.id != null && it.type in listOf("product", "service") } }
    // Ids are forced non-null here because the filter above keeps only lines with an id. Each
    // entry starts from the line's current quantity as text, and the map is rebuilt when d
    // changes.
    val qty = remember(d) { mutableStateMapOf<Long, String>().apply { lines.forEach { put(it.id!!, fmtQty(it.quantity)) } } }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val cErrState = remember { mutableStateOf<String?>(null) }
    var cErr: String? by cErrState
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // Height is capped at 90%, and imePadding keeps the quantity fields above the keyboard.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding().imePadding()) {
            WfHeader("${target.second} partiel(le)", onDismiss)
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                cErr?.let { KrmErrorBanner(message = it) }
                Text("Quantités à reprendre dans le nouveau document (0 = ligne exclue).", style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                KrmCard(padding = 0.dp) { DocConvertLineContent(lines, qty, d) }
                // The click lambda is remembered on every value it captures, so it stays the same
                // until one of those changes. Busy and error state reach the save step only
                // through the two setter callbacks.
                KrmPrimaryButton(if (busy) "Conversion…" else "Créer le ${target.second.lowercase()}", onClick = remember(repo, lines, scope, qty, onDone, d, target, store) { { saveConvertLines(repo, cErrState, lines, scope, qty, d, target, store, busyState, onDone) } }, loading = busy, icon = Icons.Filled.SwapHoriz)
            }
        }
    }
}
