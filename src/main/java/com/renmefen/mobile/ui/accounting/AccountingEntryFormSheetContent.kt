/*
 * Renders the body of the sheet that creates a draft accounting entry, while the caller owns every
 * form field, the line list, the computed totals and the save eligibility and passes them in as
 * MutableState values or plain snapshots. The composable reads and writes those states directly.
 * Picker rows only raise flags, line cards hand off to LineDraftContent, and two buttons append
 * new lines using nextKeyState as a running key counter. Saving goes through saveAccountingEntry,
 * which launches the repository call on the caller's scope and sets the busy and error states
 * around it.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ============================================================================
 * Contenu de la modale de création d'une écriture en brouillon.
 * L'état du formulaire et les totaux sont fournis par l'appelant.
 * ============================================================================ */

@Composable
internal fun ColumnScope.AccountingEntryFormSheetContent(
    repository: AccountingEntryRepository, fiscalYearId: Long?, store: AuthStore, scope: CoroutineScope,
    onDismiss: () -> Unit, onCreated: (AcctCreated) -> Unit,
    optsState: MutableState<AcctFormOptions?>,
    loadErrorState: MutableState<String?>,
    errorState: MutableState<String?>,
    journalState: MutableState<AcctFormRef?>,
    dateState: MutableState<LocalDate>,
    labelState: MutableState<String>,
    referenceState: MutableState<String>,
    thirdNameState: MutableState<String>,
    lines: SnapshotStateList<LineDraft>,
    nextKeyState: MutableState<Int>,
    pickingJournalState: MutableState<Boolean>,
    pickingDateState: MutableState<Boolean>,
    accountForState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
    filled: List<LineDraft>,
    totalDebit: Double,
    totalCredit: Double,
    diff: Double,
    balanced: Boolean,
    canSave: Boolean,
    primary: Color,
) {
    // Label of the balancing-line button, tinted with the caller's primary color.
    @Composable
    fun ConfirmLabel() { Text("Passer en contrepartie", color = primary, style = KrmTheme.font(14, FontWeight.SemiBold)) }

    // --- Interface ---
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth()
            .padding(start = KrmTheme.spacing, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Nouvelle écriture",
                style = KrmTheme.font(17, FontWeight.Bold), color = KrmTheme.Gray.g900,
                modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Text("✕", color = KrmTheme.Gray.g500) }
        }
        // The form column is capped at 680dp and scrolls on its own, so the title row with the
        // close button stays in place while a long list of lines scrolls.
        Column(modifier = Modifier.fillMaxWidth()
            .heightIn(max = 680.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            val opts = optsState.value
            // The load error and the save error can show together, with the load error first.
            if (loadErrorState.value != null) KrmErrorBanner(loadErrorState.value!!)
            errorState.value?.let { KrmErrorBanner(it) }
            // While options are null, only the banners show, plus a spinner when there is no load
            // error. return@Column leaves the inner column lambda, so no field is drawn with null
            // options.
            if (opts == null) { if (loadErrorState.value == null) KrmLoading(); return@Column }
            // With no open fiscal year the form stays editable and only shows a banner. This block
            // does not itself disable saving.
            if (opts.fiscalYear?.id == null) {
                KrmErrorBanner("Aucun exercice comptable ouvert : l'écriture ne peut pas être enregistrée.")
            } else {
                Text("Exercice ${opts.fiscalYear?.label ?: ""}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            // Tapping only sets the picking flag to true; nothing in this function reads it back.
            KrmPickerRow("Journal", journalState.value?.display) { pickingJournalState.value = true }
            // LocalDate.toString yields the ISO yyyy-MM-dd form, which docFmtDate then formats for
            // display.
            KrmPickerRow("Date", docFmtDate(dateState.value.toString())) { pickingDateState.value = true }
            KrmTextField("Libellé", labelState.value, { labelState.value = it },
                placeholder = "Ex. Facture fournisseur EDF septembre")
            Row(modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                KrmTextField("Pièce (facultatif)", referenceState.value, { referenceState.value = it },
                    modifier = Modifier.weight(1f))
                KrmTextField("Tiers (facultatif)", thirdNameState.value, { thirdNameState.value = it },
                    modifier = Modifier.weight(1f))
            }
            // key(draft.key) ties each card's composition to the draft's own key rather than its
            // position, so removing or inserting a line keeps each remaining card's remembered
            // state with its draft.
            lines.forEachIndexed { index, draft ->
                key(draft.key) {
                    KrmCard(padding = 10.dp) {
                        LineDraftContent(record = draft, index = index, lines = lines, accountForState = accountForState)
                    }
                }
            }
            Row(modifier = Modifier, verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The new line takes the current counter as its key, and the counter then grows by
                // one, so keys issued here never repeat.
                TextButton(onClick = { lines.add(LineDraft(nextKeyState.value)); nextKeyState.value += 1 }) {
                    Text("+ Ajouter une ligne", color = primary)
                }
                // The 0.005 threshold hides the button when the gap would round to 0.00 at two
                // decimals. A positive diff adds a credit line of fmt2(diff) and a negative one
                // adds a debit line of fmt2(-diff). For example, diff -40.5 adds a debit of
                // fmt2(40.5), and diff 0.004 shows no button.
                if (!balanced && abs(diff) >= 0.005) {
                    // Ajoute une ligne de contrepartie qui équilibre l'écriture
                    TextButton(onClick = {
                        lines.add(
                            if (diff > 0) LineDraft(nextKeyState.value, credit = fmt2(diff))
                            else LineDraft(nextKeyState.value, debit = fmt2(-diff))
                        )
                        nextKeyState.value += 1
                    }) { ConfirmLabel() }
                }
            }
            // The balance card turns the success color when balanced and the warning color
            // otherwise, both at half alpha.
            KrmCard(padding = 12.dp, containerColor = (if (balanced) KrmTheme.success else KrmTheme.warning).copy(alpha = 0.5f)) {
                BalanceContent(balanced = balanced, totalDebit = totalDebit, totalCredit = totalCredit, diff = diff)
            }
            // The hint depends only on the size of the caller's filled list, not on the total
            // number of lines.
            if (filled.size < 2) {
                Text("Au moins deux lignes avec un compte et un montant.",
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            KrmPrimaryButton(
                text = if (busyState.value) "Enregistrement…" else "Enregistrer en brouillon",
                loading = busyState.value,
                enabled = canSave,
            ) {
                // Only filled is sent, so lines the caller left out of it are never saved.
                saveAccountingEntry(repository, fiscalYearId, scope, journalState, onCreated, store,
                    busyState, errorState, filled, dateState, labelState, referenceState, thirdNameState)
            }
            Text("Le numéro est attribué à la comptabilisation (depuis la liste des écritures).",
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
    }
}

/**
 * Does nothing when no journal is chosen. Otherwise it marks busy and clears any previous error
 * synchronously, then runs the save in a coroutine on the given scope.
 */
private fun saveAccountingEntry(
    repository: AccountingEntryRepository,
    fiscalYearId: Long?,
    scope: CoroutineScope,
    journalState: MutableState<AcctFormRef?>,
    onCreated: (AcctCreated) -> Unit,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    filled: List<LineDraft>,
    dateState: MutableState<LocalDate>,
    labelState: MutableState<String>,
    referenceState: MutableState<String>,
    thirdNameState: MutableState<String>
) {
    val journal = journalState.value ?: return
    busyState.value = true
    errorState.value = null
    scope.launch {
        try {
            // The label, reference and third-party text are trimmed, so blank optional fields go
            // out as empty strings. The date is sent as its ISO string, and fiscalYearId is passed
            // through even when null.
            val created = repository.createDraft(
                store, fiscalYearId, journal.id, dateState.value.toString(),
                labelState.value.trim(), referenceState.value.trim(), thirdNameState.value.trim(), filled,
            )
            onCreated(created)
        } catch (e: Exception) {
            // If the exception has no message, this sets the error to null, so the failure shows
            // no banner.
            errorState.value = e.message
        } finally {
            // Runs after success or failure, so onCreated is called while busy is still true.
            busyState.value = false
        }
    }
}
