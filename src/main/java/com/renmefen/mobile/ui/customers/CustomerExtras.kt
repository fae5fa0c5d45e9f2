/*
 * Builds the Compose pieces of a customer detail screen: an email composer bottom sheet, and
 * sections for bank accounts, attached groups, and commercial terms with purchase totals. Each
 * composable makes a CustomerReadRepository from the current session, and the repository is null
 * when there is no session, so every `repo?.` call then does nothing. Each loads its data in a
 * LaunchedEffect keyed on the customer id. The email sheet and groups section turn failures into a
 * banner through customerWriteError, while the read-only sections hide instead. A section returns
 * before emitting anything when it has nothing to show.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmMenuField
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmSecureScreen
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSheetFooter
import com.renmefen.mobile.ui.components.KrmSheetForm
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.rememberMailAttachments
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.documents.docFmtQty
import com.renmefen.mobile.ui.theme.KrmTheme
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Paragraphs are split on two or more newlines, and a single newline becomes <br>. The & is
 * escaped first so the &lt; and &gt; added afterwards are not escaped a second time. For example,
 * "a\n\nb<c" gives "<p>a</p><p>b&lt;c</p>", and a blank body gives "<p></p>".
 */
internal fun plainToHtml(text: String): String =
    text.trim().split(Regex("\n{2,}"))
        .joinToString("") { p ->
            "<p>" + p.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</p>"
        }

/** Composer minimal : expéditeur, destinataires, sujet, corps + fichiers. */
@Composable
fun CustomerEmailSheet(customerUuid: String, onDismiss: () -> Unit, onSent: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so a new session builds a new repository; with no session it stays
    // null and the load and send calls below are skipped.
    val repo = remember(store.session) { store.session?.let { CustomerReadRepository(it) } }
    // Null means still loading and drives the KrmLoading branch below.
    var data by remember { mutableStateOf<CustomerEmailData?>(null) }
    var accountId by remember { mutableStateOf<Long?>(null) }
    // Observable list of chosen recipient emails; only its first entry is sent, as recipient_id,
    // when the mail goes out.
    val to = remember { mutableStateListOf<String>() }
    var toInput by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Attachment state is keyed on the customer, so it is tied to this customer's uuid.
    val attachments = rememberMailAttachments(customerUuid)
    // While true, dismissing the sheet by swipe or outside tap is ignored; the footer's cancel
    // button still calls onDismiss directly.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Picks the sender as the first account flagged isDefault, else the first account; for
    // example, accounts [A(isDefault=false), B(isDefault=true)] select B. The customer's first
    // known recipient is preselected as a chip.
    LaunchedEffect(customerUuid) {
        try {
            val d = repo?.emailData(customerUuid)
            if (d != null) {
                data = d
                accountId = (d.accounts?.firstOrNull { it.isDefault == true } ?: d.accounts?.firstOrNull())?.id
                d.recipients?.firstOrNull()?.let { to.add(it.email) }
            }
        } catch (e: Exception) {
            // On failure the error banner is shown and data gets an empty object, so the loading
            // item is replaced rather than spinning forever.
            error = customerWriteError(store, e)
            data = CustomerEmailData()
        }
    }

    // The sheet opens fully expanded because the partially expanded state is skipped.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
    // Confirm is enabled only when the subject is non-blank and there is at least one chip or some
    // typed address.
    KrmSheetForm(title = "Envoyer un mail", footer = {
        KrmSheetFooter(
            cancelLabel = "Annuler",
            confirmLabel = "Envoyer",
            onCancel = onDismiss,
            onConfirm = {
                scope.launch {
                    // Clears any earlier error before the new attempt; busy is reset in the
                    // finally block whether the send succeeds or fails.
                    busy = true; error = null
                    // CancellationException is rethrown so that coroutine cancellation is not
                    // shown as a send error; onSent runs only if nothing threw.
                    try {
                        // The raw typed address goes in "recipient" only when no chip exists, so
                        // it is ignored once a chip is chosen; the body is sent both as plain text
                        // and as HTML from plainToHtml.
                        repo?.sendEmail(customerUuid, mapOf(
                            "recipient_id" to to.firstOrNull(),
                            "recipient" to if (to.isEmpty()) toInput else null,
                            "subject" to subject,
                            "body" to body,
                            "html" to plainToHtml(body),
                            "account_id" to accountId,
                        ), attachments.items)
                        onSent()
                    } catch (e: CancellationException) { throw e
                    } catch (e: Exception) { error = customerWriteError(store, e) } finally { busy = false }
                }
            },
            confirmEnabled = subject.isNotBlank() && (to.isNotEmpty() || toInput.isNotBlank()),
            busy = busy,
        )
    }) {
        // The banner sits above every state, so a load error shows with the empty form data.
        error?.let { item { KrmErrorBanner(it) } }
        when {
            data == null -> item { KrmLoading() }
            // A canWrite that is null or false both show the permission card instead of the form.
            data!!.canWrite != true -> item {
                KrmCard { Text("Droit \"email\" requis pour envoyer.", color = KrmTheme.Gray.g500, style = KrmTheme.font(13.5)) }
            }
            else -> item {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Expéditeur (compte mail rattaché à l'utilisateur)
                    val accounts = data!!.accounts.orEmpty()
                    // The sender menu shows the selected account's label, else the first account's
                    // label, else an empty string; options carry the id as a string, and picking
                    // one parses it back with toLongOrNull, so a blank id gives a null accountId.
                    if (accounts.isNotEmpty()) {
                        KrmMenuField(
                            accounts.find { it.id == accountId }?.label ?: accounts.first().label ?: "",
                            "De (expéditeur)",
                            accounts.map { "${it.label}" to (it.id?.toString() ?: "") },
                            { accountId = it.toLongOrNull() },
                        )
                    }
                    // Destinataires (chips) + choix rapide parmi ceux du client
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Destinataires", style = KrmTheme.font(12, FontWeight.SemiBold), color = KrmTheme.Gray.g600)
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Tapping a chip removes that address from the recipient list.
                            to.forEach { e -> KrmChip(e, onClick = { to.remove(e) }) }
                        }
                        // Typed text is never turned into a chip; it is used only as the fallback
                        // recipient when the chip list is empty.
                        OutlinedTextField(toInput, { toInput = it }, placeholder = { Text("ajouter@email.com") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
                        // Suggestions leave out addresses already chosen, so tapping one both adds
                        // it as a chip and hides its suggestion.
                        val avail = (data!!.recipients.orEmpty()).filter { it.email !in to }
                        if (avail.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            avail.forEach { r -> KrmSoftChip("+ ${r.name ?: r.email}", onClick = { to.add(r.email) }) }
                        }
                    }
                    OutlinedTextField(subject, { subject = it }, label = { Text("Objet") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(body, { body = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth(), minLines = 5)
                    MailAttachmentsField(attachments)   // pièces jointes
                    Text(
                        "Les campagnes / newsletters restent disponibles sur Doxi.",
                        color = KrmTheme.Gray.g400, fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
    }
}

// ---------------------------------------------------------------------------
// Comptes bancaires (lecture seule)
// ---------------------------------------------------------------------------

@Composable
fun CustomerBankAccountsSection(uuid: String) {
    // Read-only list of bank accounts, shown only when the capability allows it and at least one
    // account comes back.
    val store = LocalAuthStore.current
    val repo = remember(store.session) { store.session?.let { CustomerReadRepository(it) } }
    // Null until the load finishes, and reset when the uuid changes.
    var items by remember(uuid) { mutableStateOf<List<CustomerBankAccount>?>(null) }
    LaunchedEffect(uuid) {
        // Gate réseau sur la capacité.
        if (!store.hasCapability("customers.bank_accounts")) { items = emptyList(); return@LaunchedEffect }
        // An exception, a null repository or a null result all end as an empty list, which hides
        // the section without any error message.
        items = try { repo?.bankAccounts(uuid) } catch (_: Exception) { null } ?: emptyList()
    }
    val list = items ?: emptyList()
    // The early return comes before KrmSecureScreen, so the secure-screen call is made only when
    // at least one account is displayed.
    if (list.isEmpty()) return
    KrmSecureScreen() // IBAN = donnée bancaire sensible
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Comptes bancaires", Modifier.padding(horizontal = 0.dp), trailing = list.size.toString())
        KrmCard(padding = 0.dp) {
            list.forEachIndexed { index, account ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.AccountBalance, null, modifier = Modifier.size(20.dp), tint = KrmTheme.Gray.g500)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // Joins a non-blank label and the bank name; for example, label "Pro" with
                        // no bank name gives "Pro", and no label or bank name gives "Compte".
                        val title = listOfNotNull(account.label?.takeIf { it.isNotBlank() }, account.bankName)
                            .joinToString(" · ").ifBlank { "Compte" }
                        Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                        // Null parts are dropped and "par défaut" is appended for the default
                        // account; the caption wraps to at most two lines.
                        val detail = listOfNotNull(
                            account.ibanMasked, account.bic, account.accountHolder,
                            if (account.isDefault == true) "par défaut" else null,
                        ).joinToString(" · ")
                        Text(detail, color = KrmTheme.Gray.g500, maxLines = 2, style = KrmTheme.captionFont)
                    }
                }
                // Dividers go only between rows; the 46dp indent is 14dp row padding + 20dp icon +
                // 12dp spacing, so the line starts under the text column.
                if (index < list.lastIndex) KrmDivider(indent = 46.dp)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Groupes rattachés (lecture + rattacher/détacher si autorisé)
// ---------------------------------------------------------------------------

@Composable
fun CustomerGroupsSection(uuid: String, initial: List<CustomerGroup>, canManage: Boolean) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { CustomerReadRepository(it) } }
    // Seeded from the caller's list and reset when uuid or initial changes; otherwise local attach
    // and detach results are kept.
    var groupList by remember(uuid, initial) { mutableStateOf(initial) }
    var picking by remember { mutableStateOf(false) }
    // The full group catalog is fetched lazily on the first "+ Rattacher" tap and then reused for
    // as long as this composable stays in composition.
    var all by remember { mutableStateOf<List<CustomerGroup>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Nothing is shown when there are no groups and the user cannot manage them.
    if (groupList.isEmpty() && !canManage) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Groupes", Modifier.padding(horizontal = 0.dp), trailing = groupList.size.toString())
        error?.let { KrmErrorBanner(it) }
        // Chips sur plusieurs lignes.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            groupList.forEach { g ->
                val name = g.name ?: g.code ?: "Groupe"
                // With canManage the chip shows a ✕ and tapping it detaches the group; without it
                // the tap does nothing.
                KrmChip(
                    if (canManage) "$name  ✕" else name, selected = true,
                ) { if (canManage && repo != null) scope.launch {
                    // The group is removed from the local list only after detachGroup returns, and
                    // a success clears any earlier error.
                    try { repo.detachGroup(uuid, g.id); groupList = groupList.filter { it.id != g.id }; error = null }
                    catch (e: Exception) { error = customerWriteError(store, e) }
                } }
            }
            // Sets picking at once, but the picker sheet appears only after the catalog is loaded;
            // if loading fails or repo is null, all stays null, so the next tap tries again.
            if (canManage) KrmSoftChip("+ Rattacher", selected = false) {
                picking = true
                if (all == null) scope.launch {
                    try { all = repo?.allGroups(); error = null } catch (e: Exception) { error = customerWriteError(store, e) }
                }
            }
        }
    }
    val catalog = all
    // The picker offers only groups not already attached; for example, a catalog of ids {1,2,3}
    // with {2} attached offers 1 and 3.
    if (picking && catalog != null) KrmSearchPickerSheet(
        title = "Rattacher à un groupe",
        items = catalog.filter { c -> groupList.none { it.id == c.id } }
            .map { KrmPickerItem(it.id, it.name ?: it.code ?: "Groupe", it.code) },
        selected = null,
        onDismiss = { picking = false },
        onSelect = { id ->
            if (repo != null && id != null) scope.launch {
                try {
                    // The list returned by attachGroup replaces the local list entirely rather
                    // than being merged into it.
                    groupList = repo.attachGroup(uuid, id)
                    error = null
                } catch (e: Exception) { error = customerWriteError(store, e) }
            }
        },
    )
}

// ---------------------------------------------------------------------------
// Conditions commerciales + achats par période (lecture seule)
// ---------------------------------------------------------------------------

private fun paymentMethodLabel(m: String?): String? = when (m) {
    // Several raw codes map to one French label, for example "cash" and "especes" both give
    // "espèces"; an empty code gives null so no fragment is added, and unknown codes keep their
    // text with underscores as spaces, for example "bill_of_exchange" becomes "bill of exchange".
    // Matching is case-sensitive.
    null -> null
    "virement", "transfer", "bank_transfer" -> "virement"
    "especes", "cash" -> "espèces"
    "cheque", "check" -> "chèque"
    "prelevement", "direct_debit", "sepa" -> "prélèvement"
    "card", "credit_card" -> "carte"
    "" -> null
    else -> m.replace('_', ' ')
}

/**
 * Terms and purchase stats load independently, and either one alone is enough to show the card.
 */
@Composable
fun CustomerCommercialSection(uuid: String, currency: String?, canStats: Boolean) {
    val store = LocalAuthStore.current
    val repo = remember(store.session) { store.session?.let { CustomerReadRepository(it) } }
    var terms by remember(uuid) { mutableStateOf<CustomerCommercial?>(null) }
    // Not keyed on uuid, so the chosen period carries over to another customer; it is passed
    // unchanged as the period key to purchaseStats.
    var period by remember { mutableStateOf("year") }
    var stats by remember(uuid) { mutableStateOf<CustomerPurchaseStats?>(null) }
    // Starts true when the caller forbids stats or the capability is missing, and becomes true
    // after any stats load failure; it is recomputed only when uuid changes.
    var statsHidden by remember(uuid) {
        mutableStateOf(!canStats || !store.hasCapability("customers.purchase_stats"))
    }
    LaunchedEffect(uuid) {
        // Without the capability, terms stay null; otherwise a failure or a null repository also
        // leaves null through runCatching.
        if (!store.hasCapability("customers.commercial")) return@LaunchedEffect
        // Client sans conditions : exists = false, pas une erreur → seule la carte des achats reste.
        terms = runCatching { repo?.commercial(uuid) }.getOrNull()
    }
    // Reruns when the period changes; the previous stats stay visible until the new result
    // arrives. After a failure statsHidden becomes true, and because it is a key this rerun
    // returns at once, so stats stay hidden for this customer.
    LaunchedEffect(uuid, period, statsHidden) {
        if (statsHidden) return@LaunchedEffect
        try { stats = repo?.purchaseStats(uuid, period) } catch (_: Exception) { statsHidden = true }
    }
    // Terms count only when the server flags exists as true.
    val t = terms?.takeIf { it.exists == true }
    val s = stats
    // The whole section is omitted when there are no usable terms and no visible stats.
    if (t == null && (statsHidden || s == null)) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Conditions et achats", Modifier.padding(horizontal = 0.dp))
        KrmCard(padding = 12.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (t != null) {
                    // Zero discount or credit limit is left out, but zero payment days still show;
                    // for example, 30 days with method "cash" reads "Paiement à 30 j · espèces"
                    // after the first letter is uppercased, and an empty list falls back to the
                    // generic text.
                    val terms = buildList {
                        t.discountRate?.takeIf { it > 0 }?.let { add("remise ${docFmtQty(it)} %") }
                        t.paymentTermsDays?.let { add("paiement à $it j") }
                        paymentMethodLabel(t.paymentMethod)?.let { add(it) }
                        t.creditLimit?.takeIf { it > 0 }?.let { add("encours max ${formatMoney(currency, it)}") }
                        if (t.isTaxable == false) add("exonéré de TVA")
                    }
                    Text(
                        terms.joinToString(" · ").ifBlank { "Conditions commerciales enregistrées" }
                            .replaceFirstChar { it.uppercase(Locale.ROOT) },
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.Medium),
                    )
                    // The secondary caption is drawn only if early-payment discount, late rate or
                    // validity date gives at least one fragment.
                    val detail = buildList {
                        t.earlyPaymentDiscount?.takeIf { it > 0 }?.let { add("escompte ${docFmtQty(it)} %") }
                        t.latePaymentRate?.takeIf { it > 0 }?.let { add("pénalités ${docFmtQty(it)} %") }
                        t.validUntil?.let { add("valables jusqu'au ${docFmtDate(it)}") }
                    }.joinToString(" · ")
                    if (detail.isNotBlank()) Text(detail, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    // Non-blank notes are capped at three lines with an ellipsis.
                    t.notes?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                            maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (!statsHidden && s != null) {
                    val st = s
                    // The divider appears only when terms are shown above the stats.
                    if (t != null) KrmDivider()
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("year" to "Cette année", "last_year" to "Année dernière", "last_6m" to "6 mois", "all" to "Tout").forEach { (key, label) ->
                            KrmSoftChip(label, selected = period == key) { period = key }
                        }
                    }
                    // A null count shows as 0, and null totals are formatted as zero through
                    // formatMoney.
                    Text(
                        "Achats : ${st.count ?: 0} facture(s) · ${formatMoney(currency, st.totalHt)} HT",
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.Medium),
                    )
                    // The line turns to the warning colour only when the pending amount is above
                    // zero.
                    Text(
                        "Payé ${formatMoney(currency, st.paid)} · en attente ${formatMoney(currency, st.pending)}",
                        color = if ((st.pending ?: 0.0) > 0) KrmTheme.warning else KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                }
            }
        }
    }
}

/**
 * A null amount is treated as 0.0 and a null currency as "EUR"; if docFmtMoney returns null, an em
 * dash is shown instead.
 */
private fun formatMoney(currency: String?, v: Double?): String =
    docFmtMoney(v ?: 0.0, currency ?: "EUR") ?: "—"
