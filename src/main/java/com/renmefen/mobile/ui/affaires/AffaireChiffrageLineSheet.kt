package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.InfoBanner
import com.renmefen.mobile.ui.components.KrmButton
import com.renmefen.mobile.ui.components.KrmButtonVariant
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

/** Libellé d'une nature de ligne. */
fun lineNatureLabel(nature: String?): String? = when (nature) {
    "labor" -> "Main-d'œuvre"
    "supply" -> "Fournitures"
    "fee" -> "Frais"
    "fee_internal" -> "Frais internes"
    "fee_external" -> "Frais externes"
    "", null -> null
    else -> nature.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Libellé lisible d'une source de valeur. */
fun sourceLabel(s: String?): String? = when (s?.lowercase()) {
    "defaut", "default", "d\u00e9faut" -> "Valeur par d\u00e9faut"
    "family", "famille" -> "La famille"
    "category", "cat\u00e9gorie", "categorie" -> "La cat\u00e9gorie"
    "supplier", "fournisseur" -> "Le fournisseur"
    "product", "produit" -> "Le produit"
    "nature" -> "La nature"
    "group", "quote", "devis" -> "Le devis"
    "manual", "manuel" -> "Saisie manuelle"
    "affaire" -> "L'affaire"
    "catalog", "catalogue" -> "Le catalogue"
    "library", "biblioth\u00e8que", "bibliotheque" -> "La biblioth\u00e8que"
    "line", "ligne" -> "La ligne"
    "", null -> null
    else -> s!!.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/**
 * Three decimals in the French locale. Example: 1.25 gives "1,250". Null gives an em dash.
 */
internal fun fmtCoef(v: Double?): String =
    v?.let { String.format(Locale.FRANCE, "%.3f", it) } ?: "\u2014"

/**
 * One decimal followed by a literal percent sign. Example: 12.34 gives "12,3 %".
 */
internal fun fmtPct(v: Double?): String =
    v?.let { String.format(Locale.FRANCE, "%.1f %%", it) } ?: "\u2014"

/**
 * Amounts are always formatted as euros. Null gives an em dash.
 */
internal fun fmtMoney(v: Double?): String = v?.let { docFmtMoney(it, "EUR") } ?: "\u2014"

/**
 * Whole values are shown without decimals, others with two and a French comma. Examples: 8.0 gives
 * "8" and 7.5 gives "7,50". Null gives an em dash.
 */
internal fun fmtNum(v: Double?): String =
    v?.let { if (it == kotlin.math.floor(it)) "${it.toLong()}" else String.format(Locale.FRANCE, "%.2f", it) }
        ?: "\u2014"

/** Feuille de détail d'une ligne d'un chiffrage. */
@Composable
fun ChiffrageLineDetailSheet(
    affaireUuid: String,
    line: ChiffrageLine,
    sheet: AffaireChiffrage?,
    editable: Boolean,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onSheet: (AffaireChiffrage) -> Unit,
    repoBase: String = "api/v1/mobile/affaires",
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt when the session or base path changes, and null once signed out.
    val repo = remember(store.session, repoBase) {
        store.session?.let { AffaireRepository(it, repoBase) }
    }
    // Keyed on line.id, so opening another line drops the old detail and shows the loader again.
    // busy, error and the picker flag are kept.
    var detail by remember(line.id) { mutableStateOf<ChiffrageLineDetail?>(null) }
    var loading by remember(line.id) { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCodePicker by remember { mutableStateOf(false) }

    // loading ends on both success and failure. With no repository, detail becomes null and no
    // error is shown.
    suspend fun loadDetail() {
        try {
            detail = repo?.lineDetail(affaireUuid, line.id)
            error = null
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    // Chargement initial du détail.
    LaunchedEffect(line.id) { loadDetail() }

    /** Exécute une action sur le dépôt et rafraîchit la feuille + le détail. */
    fun act(block: suspend AffaireRepository.() -> AffaireChiffrage) {
        // Without a session there is no repository, and the action is dropped with no error shown.
        val r = repo ?: return
        // Only one action runs at a time. busy is not keyed on line.id, so it also carries over
        // when the sheet switches to another line.
        if (busy) return
        scope.launch {
            busy = true
            error = null
            try {
                // If the repository call throws, the parent sheet is not updated and the detail is
                // not reloaded. loadDetail catches its own errors, so a failed reload never hides
                // a successful action.
                onSheet(r.block())
                loadDetail()
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // Reset after both success and failure, so the buttons come back either way.
            busy = false
        }
    }

    // On relit la ligne fraîchement depuis la feuille (elle peut avoir été modifiée).
    val current = sheet?.lines?.firstOrNull { it.id == line.id } ?: line
    // A null group index counts as group 0, the same rule the grouping below uses. If no group has
    // that index, the group is not frozen.
    val groupFrozen = sheet?.effectiveGroups
        ?.firstOrNull { it.index == (current.groupIndex ?: 0) }?.frozen == true
    // Each flag is true if either the loaded detail or the line itself says so. Before the detail
    // loads, only the line's flags apply.
    val frozen = (detail?.frozen == true) || groupFrozen
    val locked = (detail?.locked == true) || (current.isLocked == true)
    val detached = (detail?.detached == true) || (current.isDetached == true)
    // Locking does not remove write access. It only disables "Modifier", and the lock toggle stays
    // available so the line can be unlocked.
    val canWrite = editable && !frozen
    // Any of the three signals marks the line as labour: the nature, positive hours, or a labour
    // code in the detail.
    val isLabor = current.nature == "labor" || (current.laborHours ?: 0.0) > 0 || detail?.labor?.code != null
    // The detail's code takes priority over the one stored on the line.
    val currentCode = detail?.labor?.code ?: current.laborCode

    // Position pour la navigation parmi les postes du même sous-total.
    val allLines = sheet?.lines.orEmpty()
    val groupLines = allLines.filter { (it.groupIndex ?: 0) == (current.groupIndex ?: 0) }
    val pos = groupLines.indexOfFirst { it.id == current.id }

    // Swaps the two lines inside the full flat id list rather than the group's own list, so lines
    // of other subtotals keep their slots. Example: ids [A,B,C,D] with A and C in group 0; moving
    // C up gives [C,B,A,D], and the whole order is sent.
    fun move(delta: Int) {
        val target = pos + delta
        // pos is -1 when the line is not in the sheet, including when sheet is null and allLines
        // is empty. Moves past either end of the group are ignored.
        if (pos < 0 || target < 0 || target >= groupLines.size) return
        val other = groupLines[target]
        // Permute au sein du sous-total : on reconstruit l'ordre complet à plat.
        val ids = allLines.map { it.id }.toMutableList()
        val a = ids.indexOf(current.id)
        val b = ids.indexOf(other.id)
        // Guards against ids that are not in the flat list, because indexOf returns -1 and the
        // assignments below would fail.
        if (a < 0 || b < 0) return
        ids[a] = other.id
        ids[b] = current.id
        act { reorderChiffrage(affaireUuid, ids) }
    }

    // The sheet opens fully expanded, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(current.designation.orEmpty(), color = KrmTheme.Gray.g900, style = KrmTheme.headingFont, maxLines = 2)
                    val chip = buildString {
                        lineNatureLabel(current.nature)?.let { append(it).append(" \u00B7 ") }
                        append("Ordre ").append(current.sortOrder)
                        if (locked) append(" \u00B7 Verrouill\u00e9e")
                    }
                    Text(chip, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                }
                // The arrows appear only when the line is found in its group and the group has
                // more than one line.
                if (pos >= 0 && groupLines.size > 1) {
                    IconButton(
                        onClick = { move(-1) },
                        enabled = pos > 0 && !busy,
                    ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Monter", tint = KrmTheme.Gray.g700) }
                    IconButton(
                        onClick = { move(+1) },
                        enabled = pos < groupLines.size - 1 && !busy,
                    ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Descendre", tint = KrmTheme.Gray.g700) }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if ((detail?.isProphet == true) || current.prophetId != null) {
                    Tag("Issu de Prophet", Color(0xFF7C3AED))
                }
                if (locked) Tag("\uD83D\uDD12 Verrouill\u00e9e", Color(0xFF5B21B6))
            }

            // Alertes : verrou / édition impossible.
            if (locked) InfoBanner("Ligne d\u00e9tach\u00e9e du moteur Prophet : elle ne sera plus recalcul\u00e9e automatiquement par le calculette-chantier. Bloquez aussi de nouveaux apports Prophet sur ce chantier depuis la fiche affaire.")
            if (frozen) InfoBanner("Le chiffrage de l'affaire est cl\u00f4tur\u00e9 \u2014 cette ligne n'est pas modifiable.")
            detail?.freezeAtPushLabel?.let {
                InfoBanner("Les coefficients de cette ligne ont \u00e9t\u00e9 fig\u00e9s au moment du devis ($it).")
            }
            detail?.technicalRegieReason?.takeIf { it.isNotBlank() }?.let {
                InfoBanner("Frais de r\u00e9gie technique \u2014 $it.", title = "Ligne non modifiable")
            }
            current.sourceAffaireOperationId?.let { opId ->
                InfoBanner("Міраж de l'op\u00e9ration Tempo : le montant est pouss\u00e9 depuis l'op\u00e9ration #$opId (non modifiable).")
            }

            // Verrou (si modifiable)
            if (canWrite && current.nature != "text" && !current.isTextBlock) {
                KrmButton(
                    text = if (locked) "\uD83D\uDD13 D\u00e9verrouiller" else "\uD83D\uDD12 Verrouiller",
                    onClick = {
                        act {
                            // The direction comes from the state shown when the action was built,
                            // so the button always does the opposite of what is displayed.
                            if (locked) updateChiffrageLine(affaireUuid, line.id, mapOf("is_locked" to false))
                            else updateChiffrageLine(affaireUuid, line.id, mapOf("is_locked" to true))
                        }
                    },
                    variant = KrmButtonVariant.Secondary,
                    enabled = !busy && !loading,
                    fullWidth = true,
                )
            }

            // Référence source Prophet
            detail?.prophetSourceRef?.takeIf { it.isNotBlank() }?.let { ref ->
                Block("R\u00e9f\u00e9rence Prophet / Quartz (avant)") {
                    Text(ref, color = Color(0xFF7C3AED), style = KrmTheme.bodyStrongFont)
                }
            }

            // Traçabilité catalogue (Prophet/Quartz)
            detail?.let { d ->
                val catalogRows = buildList {
                    d.product?.name?.takeIf { it.isNotBlank() }?.let { add("Produit" to it) }
                    d.supplierName?.takeIf { it.isNotBlank() }?.let { add("Fournisseur" to it) }
                    d.margin?.let { add("Coefficient" to fmtCoef(it.value)) }
                    d.costPrice?.let { add("PR" to fmtMoney(it.value)) }
                    d.sellPrice?.let { add("PV" to fmtMoney(it.value)) }
                }
                // The block is left out entirely when no catalogue field has a value.
                if (catalogRows.isNotEmpty()) {
                    Block("Catalogue") {
                        catalogRows.forEach { (k, v) -> DetailRow(k, v) }
                    }
                }
            }

            // Coefficients figés
            detail?.let { d ->
                val coefRows = buildList {
                    if (d.freezeCoefficient != null) add("Coefficient d'achat" to fmtCoef(d.freezeCoefficient.value))
                    if (d.freezeLaborSaleRate != null) add("PV main-d'\u0153uvre" to fmtMoney(d.freezeLaborSaleRate.value))
                    if (d.freezeSupplyRate != null) add("Taux de vente mat\u00e9riel" to fmtPct(d.freezeSupplyRate.value))
                    if (d.freezeRate != null) add("Taux " to fmtPct(d.freezeRate.value))
                }
                // The block is left out when no frozen coefficient is set.
                if (coefRows.isNotEmpty()) {
                    Block("Coefficients") { coefRows.forEach { (k, v) -> DetailRow(k, v) } }
                }

                // Main-d'œuvre
                if (d.labor != null) {
                    val lab = d.labor
                    Block("Main-d'\u0153uvre") {
                        val rows = buildList {
                            add("Code" to (lab.code ?: "\u2014"))
                            lab.category?.takeIf { it.isNotBlank() }?.let { add("Cat\u00e9gorie" to it) }
                            if (lab.hours != null) add("Heures" to fmtNum(lab.hours))
                            if (lab.pu != null) add("Co\u00fbt de revient horaire" to fmtMoney(lab.pu.value))
                            if (lab.salePu != null) add("PV horaire" to fmtMoney(lab.salePu.value))
                        }
                        rows.forEach { (k, v) -> DetailRow(k, v) }
                        lab.rateProfile?.takeIf { it.isNotBlank() }?.let {
                            InfoBanner("Profil de taux : $it", title = "", modifier = Modifier.padding(top = 4.dp))
                        }
                        lab.quoteRateSnapshot?.let { snap ->
                            val g = snap["gross_salary_hour"] as? Number
                            val c = snap["cost_hourly"] as? Number
                            val code = snap["labor_rate_code"]?.toString()?.takeIf { it.isNotBlank() }
                            if (g != null || c != null) {
                                DetailRow("Fiche tarifaire fig\u00e9e", buildString {
                                    if (code != null) append(code).append(" \u2014 ")
                                    append("\u00c9q. ").append(g?.let { fmtMoney(it.toDouble()) } ?: "\u2014")
                                    append(" / Co\u00fbt ").append(c?.let { fmtMoney(it.toDouble()) } ?: "\u2014")
                                })
                            }
                        }
                    }
                }
            }

            // Alertes d'écart de taux de main-d'œuvre
            detail?.laborRateAlerts?.let { alerts ->
                if (alerts.hasAlert) {
                    val parts = buildList {
                        if (alerts.groupCostHtMismatch) add("co\u00fbt HT d\u00e9riv\u00e9 diff\u00e9rent")
                        if (alerts.groupCostHtMissing) add("co\u00fbt HT absent")
                        if (alerts.lineCostMismatch) add("co\u00fbt HT de la ligne")
                        if (alerts.universalRateUsed) add("fiche universelle utilis\u00e9e")
                        if (alerts.rateFrozenMissing) add("taux fig\u00e9 absent")
                        if (alerts.groupRateFrozenMissing) add("taux fig\u00e9 du sous-total absent")
                        if (alerts.quoteHoursMissing) add("heures devis absentes")
                    }
                    InfoBanner("Contr\u00f4le quotidien : " + parts.joinToString(", ") + ".")
                }
            }

            // Régie technique
            detail?.technicalRegie?.let { tr ->
                Block("Régie technique") {
                    if (tr.description.isNotBlank()) Text(tr.description, color = KrmTheme.Gray.g500, style = KrmTheme.bodyFont)
                    DetailRow("Type", "Régie technique / interne")
                    DetailRow("PV plafond (régie)", fmtMoney(tr.guardPv))
                    val frais = tr.fraisFrom?.takeIf { it.isNotBlank() }?.let { "issus de « $it »" }
                        ?: "absents (non modifiable)"
                    Text(
                        if (tr.fraisFrom.isNullOrBlank()) "Frais : $frais.\u202F La marge affichée provient d’un prix de vente forcé et n’est pas une protection légale ; contrôlez la fiche régie avant d’ajuster la ligne."
                        else "Frais : $frais.\u202F Si le PV dépasse le plafond, contrôlez le devis."
                    )
                }
            }

            // Images de la ligne
            val thumbs = detail?.thumbnails.orEmpty()
            if ((current.hasPosteImage == true) || thumbs.isNotEmpty()) {
                Block("Images") {
                    Text(
                        (if (current.hasPosteImage == true) "1 image de poste" else "") +
                            (if (thumbs.isNotEmpty()) (if (current.hasPosteImage == true) " \u2022 " else "") + "${thumbs.size} vignette(s)" else ""),
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    )
                    // At most ten captions are listed, while the count above still reports every
                    // thumbnail.
                    thumbs.take(10).forEach { t ->
                        Text(t.caption, color = KrmTheme.Gray.g900, style = KrmTheme.bodyStrongFont, maxLines = 1, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
            }

            // Code de main-d'œuvre
            if (isLabor && !detached) {
                Block("Main-d'\u0153uvre") {
                    DetailRow("Code de main-d'\u0153uvre", currentCode ?: "\u2014", bold = true)
                    KrmButton(
                        text = "Changer le code",
                        onClick = { if (canWrite && !busy) showCodePicker = true },
                        variant = KrmButtonVariant.Secondary,
                        enabled = canWrite && !busy && !loading,
                        fullWidth = true,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }

            error?.let { InfoBanner(it, title = "Action impossible") }

            if (loading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = krmPrimary)
                    Text("Chargement du détail…", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (canWrite && current.nature != "text" && !current.isTextBlock) {
                    // Hidden for text lines and when writing is not allowed. A locked line shows
                    // the button but disabled.
                    KrmButton("Modifier", onClick = onEdit, modifier = Modifier.weight(1f), enabled = !locked)
                }
                KrmButton("Fermer", onClick = onDismiss, variant = KrmButtonVariant.Secondary, modifier = Modifier.weight(1f))
            }
        }
    }

    // The picker is composed outside the bottom sheet, so it opens as its own sheet over it.
    if (showCodePicker) {
        // Codes come from the sheet, so the list is empty when no sheet is loaded.
        val labourCodes = sheet?.laborCodes.orEmpty()
        KrmSearchPickerSheet(
            title = "Code de main-d'\u0153uvre",
            items = labourCodes.map { c ->
                KrmPickerItem(
                    key = c.code,
                    title = listOfNotNull(c.code, c.label?.takeIf { it.isNotBlank() }).joinToString(" \u2014 "),
                    subtitle = c.category,
                )
            },
            selected = currentCode,
            onDismiss = { showCodePicker = false },
            searchPlaceholder = "Rechercher un code\u2026",
            onSelect = { code -> if (code != null) act { setChiffrageLineCode(affaireUuid, line, code) } },
        )
    }
}

@Composable
internal fun Block(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Section titles are always shown in upper case, whatever case the caller passes.
        Text(title.uppercase(), color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
        KrmCard(padding = 12.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
        }
    }
}

@Composable
internal fun DetailRow(label: String, value: String, bold: Boolean = false, tint: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, modifier = Modifier.weight(1f))
        Text(
            value,
            color = tint ?: KrmTheme.Gray.g900,
            style = KrmTheme.font(13.5, if (bold) FontWeight.Bold else FontWeight.Medium),
        )
    }
}

@Composable
internal fun Tag(text: String, tint: Color) {
    Text(
        text,
        color = tint,
        style = KrmTheme.font(10.5, FontWeight.SemiBold),
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(tint.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
