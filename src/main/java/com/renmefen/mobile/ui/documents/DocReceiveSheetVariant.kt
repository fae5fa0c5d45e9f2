/*
 * Shows a bottom sheet that receives goods against the document identified by uuid. A launched
 * effect loads the receive context, stores it in ctx and fills qty with each line's remaining
 * amount. The sheet then shows a spinner, an "all received" message or the edit form, depending on
 * what was loaded. The button turns the typed quantities into receipt lines, posts them with the
 * chosen date and notes, and on success closes the sheet before passing the returned document to
 * onDone. API errors flagged as route-missing go to onRouteMissing, and any other error is shown
 * as text.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Прием по документу: строки с остатком, дата, комментарий, проведение. */
@Composable
fun DocReceiveSheet(
    uuid: String,
    onDismiss: () -> Unit,
    onRouteMissing: () -> Unit,
    onDone: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes; no session means nothing to load.
    val model = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Null means not loaded yet and selects the spinner. It also stays null if there is no
    // repository or the load fails, in which case the error text shows above the spinner.
    val ctx = remember { mutableStateOf<DocReceiveContext?>(null) }
    // Holds the raw text of each quantity field, keyed by lineId, as it was typed. Parsing happens
    // only when the receipt lines are built.
    val qty = remember { mutableStateMapOf<Long, String>() }
    // Holds the date in the text form produced by LocalDate.toString, and this text is sent to
    // receive unchanged.
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val notes = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }

    // Keyed only by uuid, so the context reloads when the document changes but not when the
    // session changes. With no repository the effect returns at once.
    LaunchedEffect(uuid) {
        if (model == null) return@LaunchedEffect
        try {
            val c = model.receiveContext(uuid)
            ctx.value = c
            // Prefills each field with the full remaining amount, so untouched lines receive
            // everything still open. A null line list adds no entries.
            for (l in c.lines ?: emptyList()) qty[l.lineId] = fmtQty(l.remaining)
        } catch (e: Exception) {
            if (e is ApiException && e.isRouteMissing) onRouteMissing.invoke()
            else err.value = store.errorText(e)
        }
    }

    KrmModalBottomSheet(
        onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 36.dp)) {
            Text("Прием", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 10.dp))
            // Any error appears above whichever branch of the when below is shown.
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 10.dp)) }
            val items = ctx.value?.lines
            when {
                // The order of the branches matters: the null-context check must come first, and
                // only a loaded context with no lines or an empty list shows the "all received"
                // message.
                ctx.value == null -> Box(
                    Modifier.fillMaxWidth().heightIn(min = 180.dp), contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                items.isNullOrEmpty() -> Text("Все строки приняты", color = KrmTheme.Gray.textMuted)
                else -> {
                    // navigationBarsPadding keeps the bottom button clear of the system navigation
                    // bar.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 10.dp).navigationBarsPadding()) {
                        KrmCard(padding = PaddingValues(horizontal = 16.dp)) {
                            items.forEachIndexed { i, l ->
                                if (i > 0) Divider()
                                Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(l.name ?: "", fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        Text("остаток ${fmtQty(l.remaining)} ${l.unitSymbol ?: ""}",
                                            style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted)
                                    }
                                    // A line with no entry in qty shows an empty field. Each edit
                                    // writes straight back to the state map.
                                    OutlinedTextField(
                                        value = qty[l.lineId].orEmpty(),
                                        onValueChange = { qty[l.lineId] = it },
                                        singleLine = true, modifier = Modifier.width(96.dp),
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The field is read-only. The date changes only through the calendar icon,
                        // which opens the picker dialog.
                        OutlinedTextField(date.value, {}, readOnly = true, singleLine = true,
                            trailingIcon = {
                                Icon(Icons.Filled.CalendarToday, null,
                                    tint = KrmTheme.Gray.textMuted,
                                    modifier = Modifier.padding(end = 6.dp).clickable { picking.value = true })
                            },
                            modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Комментарий") },
                            modifier = Modifier.fillMaxWidth().height(72.dp))
                        Spacer(Modifier.height(12.dp))
                        // Rebuilt from the current field text on every recomposition. A comma is
                        // read as a decimal point, so "1,5" becomes 1.5. Text that cannot be
                        // parsed, such as an empty field, counts as 0.0, and any line at or below
                        // zero is dropped from the receipt.
                        val lines = items.mapNotNull { line ->
                            val planned = qty[line.lineId].orEmpty().replace(",", ".").toDoubleOrNull() ?: 0.0
                            if (planned <= 0) return@mapNotNull null
                            DocReceiptLineWire(line.lineId, planned, store = line.storeId)
                        }
                        Button({
                            // A blank comment is sent as null rather than as whitespace.
                            val nn = notes.value.ifBlank { null }
                            // Sets busy to disable the button and show its spinner, and clears any
                            // earlier error before the request starts.
                            busy.value = true; err.value = null
                            scope.launch {
                                try {
                                    // The form is only reachable after ctx was loaded, and that
                                    // load ran only with a non-null repository. The lines list is
                                    // the one built in the composition that was current when the
                                    // button was clicked.
                                    val doc = model!!.receive(uuid, date.value, nn, lines)
                                    // The sheet is dismissed first, and then onDone receives the
                                    // posted document.
                                    onDismiss.invoke(); onDone(doc)
                                } catch (e: Exception) {
                                    // Errors are handled the same way as during loading, and the
                                    // finally block always re-enables the button.
                                    if (e is ApiException && e.isRouteMissing) onRouteMissing.invoke()
                                    else err.value = store.errorText(e)
                                } finally { busy.value = false }
                            }
                        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                            if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary)
                            else Text("Провести прием")
                        }
                    }
                }
            }
        }
    }

    // The date dialog is composed outside the sheet content and depends only on picking.
    if (picking.value) {
        // If the dialog confirms with no picked date, the field falls back to today. Both confirm
        // and dismiss close the dialog.
        KrmDatePickerDialog(
            current = date.value,
            onDismiss = { picking.value = false },
            onConfirm = { picked -> date.value = picked ?: LocalDate.now().toString(); picking.value = false },
        )
    }
}
