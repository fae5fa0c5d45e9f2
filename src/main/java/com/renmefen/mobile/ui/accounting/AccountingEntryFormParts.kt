/*
 * Building blocks for the "New entry" accounting sheet, plus the call that creates the entry.
 * LineDraftContent edits one LineDraft held in a shared SnapshotStateList by swapping the element
 * at its index for a modified copy. Its account picker only records which row asked for an
 * account, through accountForState, and leaves the choice to the sheet. BalanceContent displays
 * totals and a gap that the caller computes. createDraft converts the form fields and the filled
 * lines into the request map passed to create.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

// Pièces du contenu de la feuille « Nouvelle écriture » (AccountingEntryFormSheetContent).

/** Une ligne d'écriture : compte (sélecteur par index), libellé, débit et crédit, retrait au-delà de deux lignes. */
@Composable
internal fun ColumnScope.LineDraftContent(record: LineDraft, index: Int, lines: SnapshotStateList<LineDraft>, accountForState: MutableState<Int?>) {
    // Storing this row's index signals the sheet to open the account picker for it; the chosen
    // account is written back elsewhere.
    KrmPickerRow("Compte", record.account?.display, placeholder = "Compte…") { accountForState.value = index }
    // Edits copy lines[index] rather than record, so they build on the element currently in the
    // list. Putting it back with set is a change SnapshotStateList tracks, which triggers
    // recomposition.
    KrmTextField("Libellé (facultatif)", record.description, { v -> lines[index] = lines[index].copy(description = v) })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        KrmTextField("Débit", record.debit, { v -> lines[index] = lines[index].copy(debit = v) }, Modifier.weight(1f), placeholder = "0,00", keyboardType = KeyboardType.Decimal)
        KrmTextField("Crédit", record.credit, { v -> lines[index] = lines[index].copy(credit = v) }, Modifier.weight(1f), placeholder = "0,00", keyboardType = KeyboardType.Decimal)
    }
    // Removal is only offered while there are more than two lines, so the form can never drop
    // below two. The index is the row's current position, so removing a row moves every row after
    // it up by one.
    if (lines.size > 2) TextButton(onClick = { lines.removeAt(index) }) { Text("Retirer la ligne", color = KrmTheme.danger) }
}

/** Totaux débit / crédit et écart ; « Équilibrée » quand l'écart est nul. */
@Composable
internal fun ColumnScope.BalanceContent(balanced: Boolean, totalDebit: Double, totalCredit: Double, diff: Double) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Débit ${fmt2(totalDebit)} · Crédit ${fmt2(totalCredit)}", Modifier.weight(1f), style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
        // This only picks the label. Whether the entry counts as balanced is decided by the caller
        // through the balanced flag, not by checking diff here.
        Text(if (balanced) "Équilibrée" else "Écart ${fmt2(diff)}", style = KrmTheme.font(13, FontWeight.Bold), color = KrmTheme.Gray.g900)
    }
}

/** Crée l'écriture en brouillon : seules les lignes remplies partent, référence et tiers s'ils sont renseignés. */
internal suspend fun AccountingEntryRepository.createDraft(
    store: AuthStore, fiscalYearId: Long?, journalId: Long, entryDate: String,
    label: String, reference: String, thirdName: String, filled: List<LineDraft>,
): AcctCreated = create(buildMap {
    // When fiscalYearId is null, the key is still added, with a null value.
    put("fiscal_year_id", fiscalYearId)
    put("journal_id", journalId)
    put("entry_date", entryDate)
    put("label", label)
    // A blank reference or third party name is left out of the map entirely rather than sent as an
    // empty string.
    reference.takeIf { it.isNotBlank() }?.let { put("document_reference", it) }
    thirdName.takeIf { it.isNotBlank() }?.let { put("third_party_name", it) }
    put("lines", filled.map {
        // account_id is null for a row with no account chosen, and a blank description is sent as
        // null.
        mapOf("account_id" to it.account?.id, "description" to it.description.takeIf { d -> d.isNotBlank() },
            "debit" to amount(it.debit), "credit" to amount(it.credit))
    })
})
