/*
 * Renders a modal bottom sheet for entering a new accounting entry and posts it through
 * AccountingEntryRepository. A LaunchedEffect loads the form options: journals, accounts and the
 * fiscal year. It preselects the first journal. Every input lives in remembered Compose state, and
 * the totals, balance and canSave flag are recomputed from that state on each recomposition. save
 * sends only the filled lines and passes the created result to onCreated. The account, journal and
 * date overlays open when their index or flag state is set, and they write the choice back into
 * that same state.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerField
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Formulaire « Nouvelle écriture » en feuille modale :
 *  - Journal (défaut = 1er journal) et Date (défaut = aujourd'hui).
 *  - Libellé, Référence, Tiers.
 *  - Lignes débit/crédit avec compte ([KrmSearchPickerSheet]) et libellé optionnel ; totaux et écart.
 *  - Le bouton Enregistrer reste inerte tant que c'est invalide (≥ 2 lignes remplies, un seul côté par
 *    ligne, débit = crédit > 0, journal + libellé + exercice).
 */

internal data class LineDraft(
    val key: Int,
    val account: AcctFormRef? = null,
    val description: String = "",
    val debit: String = "",
    val credit: String = "",
)

/**
 * Parses a typed amount leniently. A comma becomes the decimal point and spaces are removed, so "1
 * 234,5" gives 1234.5. Unparsable or negative text gives 0.0, which is how blank fields count as
 * having no amount in the totals and the validity checks.
 */
internal fun amount(s: String): Double = s.replace(',', '.').replace(" ", "").toDoubleOrNull()?.takeIf { it >= 0 } ?: 0.0
/**
 * Rounds to cents so that sums of binary fractions compare cleanly. For example, 0.1 + 0.2 is
 * 0.30000000000000004; times 100 and rounded, that is 30, which comes back as 0.3.
 */
private fun round2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0

/**
 * onDismiss serves both the sheet's dismiss request and the Annuler button. onCreated receives the
 * repository result after a successful save. The sheet does not close itself after saving.
 */
@Composable
fun AccountingEntryFormSheet(onDismiss: () -> Unit, onCreated: (AcctCreated) -> Unit) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    // While there is no session, repo is null. formOptions is then never called, opts stays null
    // so the loader keeps showing, and save returns at once.
    val repo = remember(auth.session) { auth.session?.let { AccountingEntryRepository(it) } }

    var opts by remember { mutableStateOf<AcctFormOptions?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var journal by remember { mutableStateOf<AcctFormRef?>(null) }
    var entryDate by remember { mutableStateOf(LocalDate.now()) }
    var label by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var thirdParty by remember { mutableStateOf("") }
    // Supplies the key for each added LineDraft. It starts at 2 because the initial lines use keys
    // 0 and 1. It only grows, so keys stay distinct after removals.
    var nextLine by remember { mutableStateOf(2) }
    // The form starts with two empty lines, the minimum an entry needs.
    val lines = remember { mutableStateListOf(LineDraft(0), LineDraft(1)) }
    // Index into lines of the row whose account picker is open, or null when no account picker is
    // shown.
    var accountFor by remember { mutableStateOf<Int?>(null) }
    var pickingJournal by remember { mutableStateOf(false) }
    var pickingDate by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on repo, so the options reload when the session changes.
    LaunchedEffect(repo) {
        loadError = null
        try {
            opts = repo?.formOptions()
            // Fills the journal only when none is chosen, so a reload keeps the user's selection.
            if (journal == null) journal = opts?.journals?.firstOrNull()
        } catch (e: CancellationException) {
            // Rethrowing lets the effect stop on key change or disposal instead of reporting
            // cancellation as a load error.
            throw e
        } catch (e: Exception) { loadError = auth.errorText(e) }
    }

    // Example: a debit of "100,00" against credits of 60 and 40 gives totalDebit 100.0,
    // totalCredit 100.0 and diff 0.0.
    val totalDebit = round2(lines.sumOf { amount(it.debit) })
    val totalCredit = round2(lines.sumOf { amount(it.credit) })
    val diff = round2(totalDebit - totalCredit)
    // Balance allows half a cent of tolerance and also requires a positive debit total, so an
    // empty form never counts as balanced.
    val balanced = kotlin.math.abs(diff) < 0.005 && totalDebit > 0
    // Only lines with an account and a positive amount are sent, so blank spare rows are simply
    // ignored.
    val filled = lines.filter { it.account != null && (amount(it.debit) > 0 || amount(it.credit) > 0) }
    // A line carrying both a debit and a credit blocks saving.
    val bothSides = lines.any { amount(it.debit) > 0 && amount(it.credit) > 0 }
    // An amount on a line without an account would be left out of the request, so it blocks saving.
    val missingAccount = lines.any { it.account == null && (amount(it.debit) > 0 || amount(it.credit) > 0) }
    val fiscalYearId = opts?.fiscalYear?.id
    // Including !busy keeps the button disabled while a request is in flight, which prevents a
    // double submission.
    val canSave = !busy && fiscalYearId != null && journal != null && label.isNotBlank() &&
        filled.size >= 2 && balanced && !bothSides && !missingAccount

    // The early returns repeat the null checks in canSave and exit quietly.
    fun save() {
        if (repo == null) return
        val fy = fiscalYearId ?: return
        val j = journal ?: return
        scope.launch {
            // Setting busy disables the button and shows its loader. It is reset after the request
            // succeeds or fails.
            busy = true; error = null
            try {
                val body = buildMap<String, Any?> {
                    put("fiscal_year_id", fy)
                    put("journal_id", j.id)
                    // LocalDate.toString produces the ISO form year-month-day.
                    put("entry_date", entryDate.toString())
                    put("label", label.trim())
                    // Référence et tiers ne sont envoyés que s'ils sont renseignés.
                    reference.takeIf { it.isNotBlank() }?.let { put("document_reference", it.trim()) }
                    thirdParty.takeIf { it.isNotBlank() }?.let { put("third_party_name", it.trim()) }
                    // The !! below holds because filled contains only lines that have an account.
                    // A blank description is sent as null. Both sides are sent, with the unused
                    // side as 0.0.
                    put("lines", filled.map {
                        mapOf(
                            "account_id" to it.account!!.id,
                            "description" to it.description.takeIf { d -> d.isNotBlank() },
                            "debit" to amount(it.debit),
                            "credit" to amount(it.credit),
                        )
                    })
                }
                // onCreated runs only on success. On failure the message appears above the form,
                // and all inputs stay in place for a retry.
                onCreated(repo.create(body))
            } catch (e: Exception) {
                error = auth.errorText(e)
            }
            // Runs after both the success and the failure path, re-enabling the form.
            busy = false
        }
    }

    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = KrmTheme.pageBackground) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Nouvelle écriture", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            // A load error takes precedence over everything else. A null opts with no error means
            // the options are still loading.
            if (loadError != null) Text(loadError ?: "", color = KrmTheme.warning)
            else if (opts == null) KrmLoading()
            else {
                if (error != null) Text(error ?: "", color = KrmTheme.warning)

                // Journal — tabset quand ≤ 8, picker sinon (KrmTabs / KrmPickerField).
                val journals = opts?.journals ?: emptyList()
                if (journals.isEmpty()) Text("Créez d'abord un journal (Journaux).", color = KrmTheme.Gray.textMuted)
                else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Journal", color = KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelMedium)
                    // With at most eight journals, they appear as a segmented control keyed by the
                    // id as text. A selection maps back to its journal by comparing those strings.
                    // With more journals, a picker field opens the journal sheet instead.
                    if (journals.size <= 8) KrmSegmented(options = journals.map { it.id.toString() to it.display }, selected = journal?.id?.toString() ?: "", onSelect = { id -> journals.firstOrNull { it.id.toString() == id }?.let { journal = it } })
                    else KrmPickerField(value = journal?.display ?: "", placeholder = "Journal…", onClick = { pickingJournal = true })
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Date :", color = KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelMedium)
                    // Shows the day and month zero-padded to two digits, then the year, separated
                    // by slashes.
                    Text("${String.format("%02d/%02d/%d", entryDate.dayOfMonth, entryDate.monthValue, entryDate.year)}", color = KrmTheme.Gray.g900, style = MaterialTheme.typography.labelMedium)
                    KrmSecondaryButton(text = "Modifier", onClick = { pickingDate = true }, modifier = Modifier.widthIn(min = 96.dp))
                }

                KrmTextField(value = label, onValueChange = { label = it }, placeholder = "Libellé (ex. Vente de titre)")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Box(modifier = Modifier.weight(1f)) { KrmTextField(value = reference, onValueChange = { reference = it }, placeholder = "Réf. pièce") }
                    Box(modifier = Modifier.weight(1f)) { KrmTextField(value = thirdParty, onValueChange = { thirdParty = it }, placeholder = "Tiers") }
                }

                // Lignes débit / crédit.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Compte", color = KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                        Text("Débit", color = KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(100.dp))
                        Text("Crédit", color = KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(100.dp))
                    }
                    // Rows are addressed by index. Each edit replaces lines[i] with a copy so the
                    // state list registers the change and recomposes.
                    lines.forEachIndexed { i, line ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Box(modifier = Modifier.weight(1f)) {
                                    KrmPickerField(value = line.account?.display ?: "", placeholder = "Compte…", onClick = { accountFor = i })
                                }
                                KrmTextField(value = line.debit, onValueChange = { v -> lines[i] = lines[i].copy(debit = v) }, placeholder = "0,00",
                                    keyboardType = KeyboardType.Number, modifier = Modifier.width(100.dp))
                                KrmTextField(value = line.credit, onValueChange = { v -> lines[i] = lines[i].copy(credit = v) }, placeholder = "0,00",
                                    keyboardType = KeyboardType.Number, modifier = Modifier.width(100.dp))
                                // The delete button appears only above two lines, so the list
                                // never drops below two rows.
                                if (lines.size > 2) KrmSecondaryButton(text = "✕", onClick = { lines.removeAt(i) }, modifier = Modifier.width(36.dp))
                            }
                            KrmTextField(value = line.description, onValueChange = { v -> lines[i] = lines[i].copy(description = v) }, placeholder = "Libellé de la ligne (optionnel)")
                        }
                    }
                    // A new row takes the current nextLine as its key before the counter
                    // increments.
                    KrmSecondaryButton(text = "Ajouter une ligne", onClick = { lines.add(LineDraft(nextLine)); nextLine++ })
                }

                // Totaux + écart.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.weight(1f))
                    Text(fmt2(totalDebit), color = KrmTheme.Gray.g900, style = MaterialTheme.typography.labelMedium)
                    Text(fmt2(totalCredit), color = KrmTheme.Gray.g900, style = MaterialTheme.typography.labelMedium)
                    Text("Écart ${fmt2(diff)}", color = if (balanced) KrmTheme.success else KrmTheme.Gray.textMuted, style = MaterialTheme.typography.labelMedium)
                }
                // Because diff is rounded to cents, any nonzero diff exceeds the tolerance. A zero
                // diff with no debit shows no warning, even though saving stays disabled.
                if (diff != 0.0 && !balanced) Text("⚠ Écriture non équilibrée", color = KrmTheme.warning)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    KrmSecondaryButton(text = "Annuler", onClick = onDismiss, modifier = Modifier.weight(1f))
                    KrmPrimaryButton(text = "Enregistrer", onClick = ::save, enabled = canSave, loading = busy, modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // Picker de compte (sheet) pour une ligne.
    accountFor?.let { idx ->
        val acctItems = (opts?.accounts ?: emptyList()).map { KrmPickerItem(key = it.id, title = it.display, subtitle = it.type) }
        // The subtitle shows the account type. The current account of the row is passed as
        // selected. The selection is written back only if idx is still within lines, since rows
        // can be removed in the meantime.
        KrmSearchPickerSheet(
            title = "Compte", items = acctItems, selected = lines.getOrNull(idx)?.account?.id,
            onDismiss = { accountFor = null }, searchPlaceholder = "Numéro ou intitulé…",
            onSelect = { id ->
                val account = opts?.accounts?.firstOrNull { it.id == id }
                if (idx < lines.size) lines[idx] = lines[idx].copy(account = account)
            },
        )
    }

    // Picker de journal (sheet) — alternative au tabset.
    if (pickingJournal) {
        val journalItems = (opts?.journals ?: emptyList()).map { KrmPickerItem(key = it.id, title = it.display) }
        // The same search sheet serves as the journal picker once there are more than eight
        // journals. It writes the matching journal, or null, into journal.
        KrmSearchPickerSheet(
            title = "Journal", items = journalItems, selected = journal?.id,
            onDismiss = { pickingJournal = false },
            onSelect = { id -> journal = opts?.journals?.firstOrNull { it.id == id } },
        )
    }

    // Picker de date (Material 3 DatePickerDialog).
    if (pickingDate) {
        // The date picker works in UTC milliseconds. The date goes in at midnight UTC and comes
        // back through UTC in the confirm handler, so the chosen day is kept whatever the device
        // time zone is.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = entryDate.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = { TextButton(onClick = {
                dateState.selectedDateMillis?.let { entryDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                pickingDate = false
            }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { pickingDate = false }) { Text("Annuler") } },
        ) { DatePicker(state = dateState) }
    }
}

/**
 * Locale.US forces a decimal point. For example, 1234.5 gives "1234.50" and -0.5 gives "-0.50".
 */
internal fun fmt2(v: Double): String = String.format(java.util.Locale.US, "%.2f", v)
