/*
 * Shows a modal bottom sheet for editing a document's lines and sends the whole edited list back
 * to the server in one call. A catalogue search adds product lines filled with catalogue prices,
 * the chips add blank lines of a given type, and each line is drawn as a LineCard whose fields
 * write straight into its DocLineState. Keystrokes in the search box go through searchPim, which
 * cancels the previous job and waits 250 ms before querying. Saving goes through save, which is
 * blocked while a save is running and routes STALE and USE_SHEET errors to their callbacks.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.FormatAlignCenter
import androidx.compose.material.icons.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.FormatAlignRight
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.R
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.DiscountDraft
import com.renmefen.mobile.ui.components.DocTtcRule
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.LineDiscount
import com.renmefen.mobile.ui.components.KrmDiscountPairFields
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

// Types de ligne proposés dans le menu de la carte (clé → libellé).
internal val LINE_TYPES = listOf("product" to "Produit", "service" to "Service", "section" to "Section", "chapter" to "Chapitre", "subtotal" to "Sous-total", "text" to "Commentaire")
/**
 * These are the LINE_TYPES keys other than product and service, meaning the line types that carry
 * no price.
 */
internal val STRUCTURAL_TYPES = setOf("section", "chapter", "subtotal", "text")

// Libellés des lignes de port / remise, absentes de LINE_TYPES.
private val PRICED_EXTRA_LABELS = mapOf("shipping" to "Port", "discount" to "Remise")

/**
 * Holds the editable line list and the search state for the sheet's lifetime. The initial list is
 * read only once, so later changes to initial are ignored while the sheet stays composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentLinesSheet(
    uuid: String,
    initial: List<DocLine>,
    currency: String?,
    onDismiss: () -> Unit,
    onSaved: (DocDetail) -> Unit,
    onUseSheet: (() -> Unit)? = null,
    /** `updated_at` lu à l'ouverture → refusé (STALE) si le doc a été modifié entre-temps. */
    updatedAt: String? = null,
    onStale: ((String) -> Unit)? = null,
    /** Mode HT/TTC (`price_mode`). */
    priceMode: String? = null,
    /** Remise globale du document. */
    docDiscountType: String? = null,
    docDiscountValue: Double? = null,
    /** Port / expédition HT du document. */
    docShippingHt: Double? = null,
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // This is null when there is no session. In that case a search launches but queries nothing,
    // and Enregistrer does nothing. It is rebuilt whenever store.session changes.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Each DocLine becomes a DocLineState once, on first composition. Every add, delete or field
    // edit below mutates this list or its elements, and Enregistrer sends this list.
    val lines = remember { mutableStateListOf<DocLineState>().apply { addAll(initial.map(DocLineState::from)) } }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // --- Ajout via catalogue (recherche PIM) — une ligne libre au prix catalogue ---
    var pimQuery by remember { mutableStateOf("") }
    var pimHits by remember { mutableStateOf<List<DocPimHit>>(emptyList()) }
    var pimSearching by remember { mutableStateOf(false) }
    // Holds the pending search job so the next keystroke can cancel it. The callback reads the
    // current value at call time, not the value from composition.
    var pimJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // skipPartiallyExpanded opens the sheet straight to full height rather than at a half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // The column scrolls as a whole, so the search results, chips, cards and buttons all
        // scroll together.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()).padding(bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Lignes", color = KrmTheme.Gray.g900, style = KrmTheme.font(16, FontWeight.Bold))
            // Le port/expédition n'est plus une ligne : on affiche l'avertissement s'il reste du
            // fret historique sur le document (`docShippingHt > 0`), à basculer dans le champ « Port » des totaux.
            if ((docShippingHt ?: 0.0) > 0.0) {
                // This shows only when the document's shipping amount is above zero. A null value
                // counts as 0.0, so it shows nothing.
                Text(
                    "⚠ Un ancien article « Port » est encore présent sur ce document. Le port ne doit plus être une ligne : supprimez-le ici (↺) et renseignez-le dans le champ « Port » de la section Totaux, via l'écran Modifier.",
                    color = KrmTheme.warning, style = KrmTheme.font(11.5),
                )
            }

            // 1) Recherche catalogue (PIM) — ajoute une ligne libre pré-remplie au prix catalogue.
            KrmTextField(
                value = pimQuery,
                onValueChange = { pimQuery = it; searchPim(scope, pimJob, { pimJob = it }, { pimHits = it }, repo, { pimSearching = it }, it) },
                label = "Rechercher un produit…",
                keyboardType = KeyboardType.Text,
            )
            // This shows while the search job is between its delay and the end of the repository
            // call.
            if (pimSearching) Text("Recherche…", color = KrmTheme.Gray.textMuted, style = KrmTheme.font(12))
            // Tapping a result calls insert, which appends a product line and clears both the
            // query and the result list.
            pimHits.forEach { hit ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { insert(lines, { pimQuery = it }, { pimHits = it }, hit) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(hit.name ?: "—", color = KrmTheme.Gray.g800, style = KrmTheme.font(13, FontWeight.SemiBold))
                        hit.sku?.let { Text(it, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont) }
                    }
                    // The TTC label appears only when price_mode is "ttc" and the hit has a TTC
                    // price. Otherwise the HT price is shown unlabelled, even in TTC mode. The
                    // inserted line always takes the HT price.
                    val prix = if (priceMode == "ttc" && hit.priceTtc != null) "TTC ${docFmtMoney(hit.priceTtc, currency)}" else docFmtMoney(hit.priceHt, currency)
                    // docFmtMoney can return null, for example for a missing HT price, and the row
                    // then shows "—".
                    Text(prix ?: "—", color = primary, style = KrmTheme.font(12.5, FontWeight.Bold))
                    Text("＋", color = primary, style = KrmTheme.font(18, FontWeight.Bold), modifier = Modifier.padding(start = 8.dp))
                }
            }
            HorizontalDivider(color = KrmTheme.border)

            // 2) Actions : ajout libre manuel (section/commentaire…).
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Ajouter :", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                // The "+ Libre" chip creates a blank line of type product. Each chip appends at
                // the end of the list.
                addChip("+ Libre") { lines.add(DocLineState("product")) }
                addChip("+ Section") { lines.add(DocLineState("section")) }
                addChip("+ Commentaire") { lines.add(DocLineState("text")) }
                addChip("+ Sous-total") { lines.add(DocLineState("subtotal")) }
            }

            // Liste verticale des lignes.
            var ttcMap: Map<String, DocTtcRule.LineAmounts>? = null
            // The index i is passed to docSubtotal, so a subtotal card sums only the lines above
            // it, back to the previous subtotal. ttcMap stays null here, so both the subtotals and
            // the per-line amounts come from each DocLineState's own totals.
            lines.forEachIndexed { i, ln ->
                LineCard(
                    line = ln, currency = currency,
                    onDelete = { lines.remove(ln) },
                    subtotal = if (ln.type == "subtotal") docSubtotal(lines, i, ttcMap) else null,
                    amounts = ttcMap?.get(ln.id),
                )
            }

            // This holds the message from the last failed save. It is cleared when the next save
            // starts.
            error?.let { Text(it, color = KrmTheme.warning, style = KrmTheme.captionFont) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                KrmSecondaryButton("Annuler", onClick = onDismiss, modifier = Modifier.weight(1f))
                // The button is disabled while a save runs or when the list is empty. Its label
                // turns into "…" while saving.
                KrmPrimaryButton(if (saving) "…" else "Enregistrer", onClick = {
                    save(repo, scope, saving, { saving = it }, onSaved, uuid, lines, updatedAt, onUseSheet, onStale, store, { error = it })
                }, enabled = !saving && lines.isNotEmpty(), modifier = Modifier.weight(1f))
            }
        }
    }
}

// Recherche catalogue PIM : annule la recherche en cours, attend 250 ms puis interroge le dépôt.
private fun searchPim(scope: CoroutineScope, job: Job?, jobRef: (Job?) -> Unit, hits: (List<DocPimHit>) -> Unit, repo: DocumentRepository?, searching: (Boolean) -> Unit, q: String) {
    // Cancelling first means only the last keystroke in a 250 ms burst reaches the repository.
    // Typing "a" then "ab" within the delay queries only "ab".
    job?.cancel()
    // A blank query clears the results at once and launches nothing.
    if (q.isBlank()) { hits(emptyList()); return }
    val j = scope.launch {
        delay(250)
        // A null repository ends the job after the delay, without touching the searching flag or
        // the results.
        val r = repo ?: return@launch
        searching(true)
        // Any failure gives an empty result list instead of an error message. The query is trimmed
        // before it is sent.
        hits(try { r.searchProducts(q.trim()) } catch (e: Exception) { emptyList() })
        searching(false)
    }
    // The new job is stored so the next call to searchPim can cancel it.
    jobRef(j)
}

// Insère la ligne choisie au prix catalogue (PU HT « 0 » et TVA « 20 » à défaut),
// puis vide la recherche.
private fun insert(lines: SnapshotStateList<DocLineState>, clearQ: (String) -> Unit, clearHits: (List<DocPimHit>) -> Unit, hit: DocPimHit) {
    // Reference falls back to "" and description falls back from name to sku to "". Prices are
    // stored as text, so a hit with priceHt 12.5 gives unitPriceHt "12.5".
    lines += DocLineState("product").apply {
        reference = hit.sku ?: ""; description = hit.name ?: hit.sku ?: ""
        unit = hit.unit ?: ""
        unitPriceHt = hit.priceHt?.toString() ?: "0"
        taxRate = hit.taxRate?.toString() ?: "20"
    }
    // Clearing the query this way does not pass through onValueChange, so no new search starts.
    clearQ(""); clearHits(emptyList())
}

/**
 * Sends every line's toInput() to patchLines together with the updatedAt read when the sheet
 * opened. On success it hands the returned DocDetail to onSaved.
 */
private fun save(repo: DocumentRepository?, scope: CoroutineScope, saving: Boolean, setSaving: (Boolean) -> Unit, onSaved: (DocDetail) -> Unit, uuid: String, lines: SnapshotStateList<DocLineState>, updatedAt: String?, onUseSheet: (() -> Unit)?, onStale: ((String) -> Unit)?, store: AuthStore, setError: (String?) -> Unit) {
    val r = repo ?: return
    // The saving value is the one captured when the button was clicked. The button's enabled flag
    // also blocks clicks during a save.
    if (saving) return
    scope.launch {
        setSaving(true); setError(null)
        try {
            // The line list is read when the coroutine starts, so edits made after the click are
            // not included.
            val detail = r.patchLines(uuid, lines.map { it.toInput() }, updatedAt)
            onSaved(detail)
        } catch (e: Exception) {
            // USE_SHEET → feuille de commande ; STALE → document modifié entre-temps ; sinon message d'erreur.
            if (e is ApiException && e.code == "USE_SHEET" && onUseSheet != null) onUseSheet()
            else if (e is ApiException && e.code == "STALE" && onStale != null) onStale(store.errorText(e))
            else setError(store.errorText(e))
        }
        // This runs after both success and failure, so the button is enabled again even when
        // onSaved or the error path has run.
        setSaving(false)
    }
}

/**
 * A bordered, clickable text chip used in the "Ajouter :" row.
 */
@Composable
private fun addChip(label: String, onClick: () -> Unit) {
    Text(label, color = krmPrimary, style = KrmTheme.font(13, FontWeight.SemiBold),
        modifier = Modifier.clip(RoundedCornerShape(7.dp))
            .border(1.dp, KrmTheme.border, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp))
}

// Sous-total des lignes qui précèdent l'index, compté depuis le dernier sous-total rencontré.
internal fun docSubtotal(lines: List<DocLineState>, index: Int, ttc: Map<String, DocTtcRule.LineAmounts>? = null): Triple<Double, Double, Double> {
    // The three running sums are net HT, gross HT before discount, and discount amount. They are
    // returned in that order.
    var net = 0.0; var gross = 0.0; var disc = 0.0
    for (l in lines.take(index)) {
        // A subtotal line resets all three sums, so each subtotal covers only its own block. For
        // the list [A net 100, subtotal, B 40, C 60, subtotal at index 4], the second subtotal
        // gets 40 + 60 = 100.
        if (l.type == "subtotal") { net = 0.0; gross = 0.0; disc = 0.0; continue }
        // Lines whose isStructural is true add nothing to the sums.
        if (l.isStructural) continue
        // If the map has an entry for the line, its amounts replace the line's own totals, one
        // field at a time.
        val d = ttc?.get(l.id)
        net += d?.totalHt ?: l.lineTotalHt
        gross += d?.grossHt ?: l.grossHt
        disc += d?.discountHt ?: l.discountAmount
    }
    // Each sum is rounded to two decimals only at the end, not after every line.
    return Triple(LineDiscount.round2(net), LineDiscount.round2(gross), LineDiscount.round2(disc))
}

/** Carte d'une ligne (pleine largeur, verticale) : en-tête typé + flèches + suppression, champs. */
@Composable
internal fun LineCard(line: DocLineState, currency: String?, onDelete: () -> Unit, onMoveUp: (() -> Unit)? = null, onMoveDown: (() -> Unit)? = null, subtotal: Triple<Double, Double, Double>? = null, amounts: DocTtcRule.LineAmounts? = null) {
    // Draws one line. The header holds the type menu, the format toggles, the move arrows and
    // delete. Below it are the text fields and then, for priced lines, the quantity, price, VAT,
    // discount and totals.
    val primary = krmPrimary
    var typeMenu by remember { mutableStateOf(false) }
    KrmCard(padding = 12.dp, borderColor = KrmTheme.border) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // En-tête : type sélectionnable (menu) + barre de formatage (gras/italique/soulignement/alignement).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    Row(modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { typeMenu = true }.padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label is looked up in LINE_TYPES first, then in PRICED_EXTRA_LABELS,
                        // and is otherwise the raw type key.
                        val lbl = LINE_TYPES.firstOrNull { it.first == line.type }?.second ?: PRICED_EXTRA_LABELS[line.type] ?: line.type
                        Text(lbl, color = primary, style = KrmTheme.font(12, FontWeight.SemiBold))
                        Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = primary)
                    }
                    // The menu offers only LINE_TYPES. A shipping or discount line switched to
                    // another type cannot be switched back from here.
                    DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }, containerColor = KrmTheme.cardBackground) {
                        LINE_TYPES.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label, color = KrmTheme.Gray.g800, style = KrmTheme.font(13)) }, onClick = { line.type = key; typeMenu = false })
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Each toggle flips its own flag on the line, and all three can be on together.
                fmtBtn(Icons.Filled.FormatBold, line.bold) { line.bold = !line.bold }
                fmtBtn(Icons.Filled.FormatItalic, line.italic) { line.italic = !line.italic }
                fmtBtn(Icons.Filled.FormatUnderlined, line.underline) { line.underline = !line.underline }
                // The three alignment buttons share one field, so at most one shows as active. A
                // value other than these three leaves all of them inactive.
                fmtBtn(Icons.Filled.FormatAlignLeft, line.align == "left") { line.align = "left" }
                fmtBtn(Icons.Filled.FormatAlignCenter, line.align == "center") { line.align = "center" }
                fmtBtn(Icons.Filled.FormatAlignRight, line.align == "right") { line.align = "right" }
                // An arrow is disabled when its callback is null. The sheet above passes neither
                // callback, so both arrows are disabled there.
                IconButton(onClick = { onMoveUp?.invoke() }, modifier = Modifier.size(28.dp), enabled = onMoveUp != null) {
                    Icon(painterResource(R.drawable.ic_sv_arrow_up), null, Modifier.size(14.dp), tint = KrmTheme.Gray.textMuted)
                }
                IconButton(onClick = { onMoveDown?.invoke() }, modifier = Modifier.size(28.dp), enabled = onMoveDown != null) {
                    Icon(painterResource(R.drawable.ic_sv_arrow_down), null, Modifier.size(14.dp), tint = KrmTheme.Gray.textMuted)
                }
                // The delete button is always enabled. The list removal itself is done by the
                // caller's onDelete.
                IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                    Icon(painterResource(R.drawable.ic_sv_close), "Supprimer la ligne", Modifier.size(14.dp), tint = KrmTheme.Gray.textMuted)
                }
            }
            // Référence masquée sur les lignes structurelles.
            if (!line.isStructural) {
                KrmTextField(value = line.reference, onValueChange = { line.reference = it }, label = "Référence")
            }
            // The same description field is relabelled for structural lines and can grow to
            // several lines.
            KrmTextField(value = line.description, onValueChange = { line.description = it }, label = if (line.isStructural) "Intitulé de la section / texte" else "Désignation", singleLine = false, minLines = 1)
            // Sous-total : avant remise et remise (si remise), puis total HT.
            if (subtotal != null) {
                // The values unpack as net, gross and discount, the same order docSubtotal returns
                // them.
                val (sN, sG, sD) = subtotal
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // The gross and discount rows appear only when the block has a discount above
                    // zero. Otherwise only the net subtotal shows.
                    if (sD > 0) {
                        Row {
                            Text("Avant remise", color = KrmTheme.Gray.g500, style = KrmTheme.font(11), modifier = Modifier.weight(1f))
                            Text(docFmtMoney(sG, currency) ?: "", color = KrmTheme.Gray.g500, style = KrmTheme.font(11))
                        }
                        Row {
                            Text("Remise", color = KrmTheme.warning, style = KrmTheme.font(11, FontWeight.SemiBold), modifier = Modifier.weight(1f))
                            Text("− ${docFmtMoney(sD, currency) ?: ""}", color = KrmTheme.warning, style = KrmTheme.font(11, FontWeight.SemiBold))
                        }
                    }
                    Row {
                        Text("Sous-total HT", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold), modifier = Modifier.weight(1f))
                        Text(docFmtMoney(sN, currency) ?: "", color = KrmTheme.Gray.g800, style = KrmTheme.font(13, FontWeight.Bold))
                    }
                }
            }
            // Quantity, price, VAT, discount and totals are all hidden for structural lines.
            if (!line.isStructural) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Quantity and unit price are kept as the raw text typed in. Parsing them is
                    // left to DocLineState.
                    KrmTextField(value = line.quantity, onValueChange = { line.quantity = it }, label = "Qté", keyboardType = KeyboardType.Decimal, modifier = Modifier.width(64.dp))
                    KrmTextField(value = line.unitPriceHt, onValueChange = { line.unitPriceHt = it }, label = "PU HT", keyboardType = KeyboardType.Decimal, modifier = Modifier.width(90.dp))
                    DocLineVatField(line)
                    Spacer(Modifier.weight(1f))
                    // Total ligne : brut barré (si remise) + net HT.
                    val gross = amounts?.grossHt ?: line.grossHt
                    val disc = amounts?.discountHt ?: line.discountAmount
                    val total = amounts?.totalHt ?: line.lineTotalHt
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                        // The struck-through gross appears only when there is a discount above
                        // zero.
                        if (disc > 0) Text(docFmtMoney(gross, currency) ?: "", color = KrmTheme.Gray.textMuted, style = KrmTheme.font(10.5).copy(textDecoration = TextDecoration.LineThrough))
                        Text(docFmtMoney(total, currency) ?: "", color = KrmTheme.Gray.g800, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                    }
                }
                // Remise de ligne (% / montant), calculée sur le brut HT de la ligne.
                val grossF = line.grossHt
                // The percentage and amount texts are both derived from the line's gross HT. Any
                // edit replaces disc with a new DiscountDraft built from both texts.
                KrmDiscountPairFields(
                    pctText = line.disc.pctText(grossF),
                    amtText = line.disc.amtText(grossF),
                    enabled = true,
                    onChange = { p, a -> line.disc = DiscountDraft(p, a) },
                    currencyLabel = if (currency != null && currency != "EUR") currency else "€",
                )
                // PU HT remisé sous la remise : brut barré + net + montant de remise.
                if (line.discountAmount > 0) {
                    // A comma is accepted as the decimal separator, so "12,5" reads as 12.5. Text
                    // that does not parse gives null.
                    val gu = line.unitPriceHt.replace(',', '.').toDoubleOrNull()
                    // The net unit price comes from LineDiscount using the gross unit price, the
                    // line's gross HT and its net total.
                    val nu = LineDiscount.netUnit(gu, grossF, line.lineTotalHt)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("PU HT net ", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        Text(docFmtMoney(gu, currency) ?: "", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont.copy(textDecoration = TextDecoration.LineThrough))
                        Text("  " + (docFmtMoney(nu, currency) ?: ""), color = KrmTheme.Gray.g800, style = KrmTheme.font(12, FontWeight.SemiBold))
                        Spacer(Modifier.weight(1f))
                        // This row shows only when the line's discount amount is above zero.
                        Text("Remise − ${docFmtMoney(line.discountAmount, currency) ?: ""}", color = KrmTheme.warning, style = KrmTheme.font(12, FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

// Bouton de formatage (barre d'état de la carte ligne), actif = fond primaire.
@Composable
private fun fmtBtn(icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    val primary = krmPrimary
    // A 26 dp square with a primary-coloured fill when the button is active and no fill otherwise.
    Box(
        modifier = Modifier.size(26.dp).clip(RoundedCornerShape(5.dp)).background(if (active) primary else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Blanc sur fond primaire quand le bouton est actif.
        Icon(icon, null, Modifier.size(15.dp), tint = if (active) Color.White else KrmTheme.Gray.g600)
    }
}

// Sélecteur de TVA par ligne : menu des taux servis, sinon saisie libre du taux.
@Composable
private fun DocLineVatField(line: DocLineState) {
    val store = LocalAuthStore.current
    // Reads the VAT rates served for the current store. Together with the line's current rate,
    // they decide whether a menu can be offered.
    val served = com.renmefen.mobile.data.VatRateOptions.served(store)
    val options = com.renmefen.mobile.data.VatRateOptions.lineOptions(served, line.taxRate)
    // A null option list turns the field into free text entry of the rate.
    if (options == null) {
        KrmTextField(value = line.taxRate, onValueChange = { line.taxRate = it }, label = "TVA%", keyboardType = KeyboardType.Decimal, modifier = Modifier.width(70.dp))
        return
    }
    var open by remember { mutableStateOf(false) }
    val current = com.renmefen.mobile.data.VatRateOptions.parse(line.taxRate)
    // The label falls back to "TVA" when the current text does not parse or has no label among the
    // served rates.
    val label = current?.let { com.renmefen.mobile.data.VatRateOptions.label(it, served) ?: "TVA" } ?: "TVA"
    Box {
        Row(
            modifier = Modifier.width(78.dp).clip(RoundedCornerShape(8.dp))
                .border(1.dp, KrmTheme.border, RoundedCornerShape(8.dp))
                .clickable { open = true }.padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = KrmTheme.Gray.g800, style = KrmTheme.font(12.5), maxLines = 1, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ArrowDropDown, "Taux de TVA", modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g500)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = KrmTheme.cardBackground) {
            options.forEach { v ->
                DropdownMenuItem(
                    text = { Text(com.renmefen.mobile.data.VatRateOptions.label(v, served) ?: "TVA", color = KrmTheme.Gray.g800, style = KrmTheme.font(13)) },
                    onClick = { line.taxRate = com.renmefen.mobile.data.VatRateOptions.wire(v); open = false },
                )
            }
        }
    }
}
