/*
 * Renders the body of the delivery-reception sheet, where the user enters a received quantity for
 * each order line, picks a reception date, adds notes and submits. The caller owns all state and
 * passes it in; this code reads it and changes it only on user actions. Quantities sit in a map
 * keyed by lineId and hold raw text. Submission hands every piece of state to saveDocReceive.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope

/** Content of the delivery reception sheet. */
@Composable
internal fun DocReceiveSheetContent(
    repository: DocumentRepository, store: AuthStore, scope: CoroutineScope,
    uuid: String, onDismiss: () -> Unit, onDone: (DocDetail) -> Unit,
    error: MutableState<String?>, ctx: MutableState<DocReceiveContext?>, qty: SnapshotStateMap<Long, String>,
    picking: MutableState<Boolean>, date: MutableState<String>, notes: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // fillMaxHeight(0.92f) limits the sheet to 92% of the available height, and imePadding lifts
    // the content above the keyboard so the notes field stays reachable.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding().imePadding(),
    ) {
        WfHeader("Réception de la livraison", onDismiss)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner sits above both the loading and the loaded states, so a save error stays
            // visible while the form is shown.
            error.value?.let { KrmErrorBanner(it) }
            val c = ctx.value
            if (c == null) {
                // If loading failed, ctx stays null with an error set, so only the banner shows
                // instead of a spinner that never ends.
                if (error.value == null) KrmLoading()
            } else {
                // A null number becomes an empty string, so the label still renders, with a gap
                // where the number would be.
                Text(
                    "Bon de commande ${c.number ?: ""} — quantités reçues aujourd'hui (le reste à recevoir est proposé).",
                    color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                )
                // Quick fills.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This overwrites every line's entry with its formatted remaining quantity and
                    // discards anything already typed; when lines is null, nothing happens.
                    KrmChip("Tout le reste", selected = false, onClick = {
                        c.lines.orEmpty().forEach { qty[it.lineId] = fmtQty(it.remaining) }
                    })
                    // The map stores field text, so zero is written as the string "0" and not as a
                    // number.
                    KrmChip("Rien", selected = false, onClick = {
                        c.lines.orEmpty().forEach { qty[it.lineId] = "0" }
                    })
                }
                KrmCard(padding = 0.dp) {
                    // The line editor reads and writes the same qty map, so values set by the
                    // chips show up in the per-line fields and user edits replace them.
                    DocReceiveLineContent(c, qty)
                }
                // Date.
                Row(
                    Modifier.fillMaxWidth().clickable { picking.value = true }.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.CalendarMonth, null, Modifier.size(20.dp), tint = krmPrimary)
                    // When docFmtDate returns null, the raw date string is shown instead.
                    Text("Reçu le ${docFmtDate(date.value) ?: date.value}", color = krmPrimary, style = KrmTheme.bodyFont)
                }
                KrmTextField(
                    "Notes (facultatif)", notes.value, { notes.value = it },
                    placeholder = "Réserves, colis manquant, livreur…",
                    singleLine = false, minLines = 2,
                )
                // busy switches both the label and the button's loading indicator; saveDocReceive
                // gets the state holders it needs to read the entries and to report back through
                // error, busy and onDone.
                KrmPrimaryButton(
                    if (busy.value) "Enregistrement…" else "Enregistrer la réception",
                    icon = Icons.Filled.LocalShipping, loading = busy.value,
                    onClick = {
                        saveDocReceive(repository, scope, ctx, qty, error, onDone, uuid, store, busy, date, notes)
                    },
                )
                // This keeps space below the button at the end of the scrolling column.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
