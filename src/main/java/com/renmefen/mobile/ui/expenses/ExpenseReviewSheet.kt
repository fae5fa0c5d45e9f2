/*
 * Shows a full-screen sheet where one expense line's missing amount is entered and saved. The note
 * header, the line's review reason and an optional receipt thumbnail sit above a decimal amount
 * field. The typed text is parsed on every recomposition, and the save button stays disabled until
 * that parse succeeds. Saving runs on the composition's coroutine scope and passes the refreshed
 * note to onSaved. The shared busy flag locks the field, the button and both ways of closing the
 * sheet until the request finishes.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Feuille « Compléter le montant » d'une ligne de note de frais. Rendu en PLEIN ÉCRAN
 * (`skipPartiallyExpanded`, fond page).
 *
 * On affiche le justificatif (miniature tappable) et le motif de revue de la ligne, puis on
 * enregistre le montant TTC saisi (prérempli avec le montant de la ligne s'il est positif).
 *
 * @param onOpenReceipt ouvre le justificatif en grand.
 * @param onSaved reçoit la note renvoyée après l'enregistrement du montant.
 */
@Composable
fun ExpenseReviewAmountSheet(
    note: ExpenseDetail,
    line: ExpenseLine,
    gedRepo: GedRepository,
    receipt: GedFile?,
    onDismiss: () -> Unit,
    onOpenReceipt: (GedFile) -> Unit,
    onSaved: (ExpenseDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository exists only while a session is present and is rebuilt when the session
    // changes; when it is null, tapping save does nothing.
    val repo = remember(store.session) { store.session?.let { ExpenseQuickRepository(it) } }

    // A positive amount is prefilled in French format, so 12.5 becomes "12,50"; null, zero or
    // negative amounts start empty. Because remember has no key, this text keeps its value across
    // recompositions even if another line is passed in.
    var amount by remember { mutableStateOf(line.amount?.takeIf { it > 0 }?.let { "%.2f".format(Locale.FRANCE, it) } ?: "") }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var amountError by remember { mutableStateOf<String?>(null) }

    // A null result means the text is not a usable amount, which disables the button below.
    val parsed = ExpenseQuick.parseAmount(amount)
    // Both the sheet's dismiss request and the close icon go through this, so the sheet cannot be
    // closed while a save is in flight.
    val close = { if (!busy) onDismiss() }

    KrmModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), // plein écran
        containerColor = KrmTheme.pageBackground,
        showDragHandle = false,
    ) {
        // Navigation-bar and IME padding keep the field and button above the system bar and the
        // keyboard.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 8.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Compléter le montant", Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
                IconButton(onClick = close) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
            }
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                // Server and network failures from the last save attempt appear here, above
                // everything else.
                errorText?.let { KrmErrorBanner(it) }

                // Null parts are dropped, so a note without a reference shows only the employee
                // name, with no stray separator.
                Text(
                    listOfNotNull(note.employeeName, note.reference).joinToString(" · "),
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                )

                // A null or blank reason shows nothing, rather than an empty warning line.
                line.reviewReason?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = KrmTheme.warning, style = KrmTheme.font(13, FontWeight.SemiBold))
                }

                // With no receipt, neither the thumbnail nor its hint is shown.
                receipt?.let { f ->
                    GedThumb(
                        f, gedRepo,
                        Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpenReceipt(f) },
                    )
                    Text("Touchez le justificatif pour l'agrandir.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                }

                KrmTextField(
                    value = amount,
                    onValueChange = { amount = it; amountError = null },
                    label = "Montant TTC (€)",
                    placeholder = "Ex. 12,50",
                    keyboardType = KeyboardType.Decimal,
                    enabled = !busy,
                )
                FieldErrorText(amountError)

                KrmPrimaryButton(
                    text = if (busy) "Enregistrement…" else "Enregistrer le montant",
                    loading = busy,
                    enabled = !busy && parsed != null,
                ) {
                    repo ?: return@KrmPrimaryButton
                    // Sets the field error shown under the input, for when the click handler runs
                    // while the amount does not parse.
                    if (parsed == null) { amountError = ExpenseQuick.reviewMissingAmount(); return@KrmPrimaryButton }
                    scope.launch {
                        // Both errors are cleared before the request, so only messages from this
                        // attempt are shown.
                        busy = true; errorText = null; amountError = null
                        try {
                            val refreshed = repo.completeAmount(note.id, line.id, parsed)
                            onSaved(refreshed)
                        } catch (e: Exception) {
                            // When the API reports an error on the "amount" field, it is shown
                            // under the input and the banner shows a generic message. Any other
                            // failure is turned into banner text by the auth store.
                            val fields = (e as? ApiException)?.fieldErrors
                            amountError = fields?.get("amount")
                            errorText = if (amountError == null) store.errorText(e) else "Corrigez les champs signalés."
                        }
                        // Runs after both success and failure, which unlocks the sheet again.
                        busy = false
                    }
                }
            }
        }
    }
}
