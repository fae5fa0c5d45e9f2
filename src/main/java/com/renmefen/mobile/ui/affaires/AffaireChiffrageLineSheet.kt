/*
 * Builds the detail bottom sheet for one line of an affaire's chiffrage, plus the label and number
 * formatters and small layout blocks it uses. The sheet gets an AffaireRepository from the current
 * session and loads the line detail whenever line.id changes. Every write goes through act. act
 * calls the repository, passes the returned AffaireChiffrage up through onSheet, then reloads the
 * detail. The displayed line is read back from the latest sheet, so edits show up at once. The
 * detail, loading, busy, error and picker states are created here and shared with
 * ChiffrageLineDetailSheetContent as MutableState objects, so both sides read and write the same
 * values.
 */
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
 * Uses three decimals in French locale, so the separator is a comma: 1.25 gives "1,250". A null
 * value gives an em dash.
 */
internal fun fmtCoef(v: Double?): String =
    v?.let { String.format(Locale.FRANCE, "%.3f", it) } ?: "\u2014"

/**
 * The value is taken as already a percentage and is not multiplied. "%%" prints a literal percent
 * sign, so 12.34 gives "12,3 %".
 */
internal fun fmtPct(v: Double?): String =
    v?.let { String.format(Locale.FRANCE, "%.1f %%", it) } ?: "\u2014"

/**
 * Always formats in euros through docFmtMoney. A null value gives the same em dash as the other
 * formatters.
 */
internal fun fmtMoney(v: Double?): String = v?.let { docFmtMoney(it, "EUR") } ?: "\u2014"

/**
 * Whole numbers print without decimals: 3.0 gives "3". Other values print two decimals with a
 * comma: 2.5 gives "2,50".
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
    // The repository is rebuilt only when the session or base path changes. With no session it is
    // null: loadDetail then sets detail to null, act does nothing and the content block is
    // skipped.
    val repo = remember(store.session, repoBase) {
        store.session?.let { AffaireRepository(it, repoBase) }
    }
    // detail and loading are keyed on line.id, so opening another line resets them to null and
    // true. busy, error and the picker flag are not keyed and carry over.
    val detailState = remember(line.id) { mutableStateOf<ChiffrageLineDetail?>(null) }
    var detail by detailState
    val loadingState = remember(line.id) { mutableStateOf(true) }
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val codePickerState = remember { mutableStateOf(false) }
    var showCodePicker by codePickerState

    // On failure the previous detail is kept and only the error text is set. loading is cleared on
    // both paths so the spinner always stops.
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
        // Calls are ignored with no repository or while another action runs, which prevents double
        // submissions from repeated taps.
        val r = repo ?: return
        if (busy) return
        scope.launch {
            busy = true
            error = null
            try {
                // The new sheet is pushed up before the detail reload so the line re-read from the
                // sheet is current. If block throws, neither step runs and only the error is
                // shown.
                onSheet(r.block())
                loadDetail()
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // busy is reset after success or failure, which re-enables the buttons.
            busy = false
        }
    }

    // On relit la ligne fraîchement depuis la feuille (elle peut avoir été modifiée).
    val current = sheet?.lines?.firstOrNull { it.id == line.id } ?: line
    // A line without groupIndex is treated as group 0. The group counts as frozen only when a
    // matching group has frozen exactly true.
    val groupFrozen = sheet?.effectiveGroups
        ?.firstOrNull { it.index == (current.groupIndex ?: 0) }?.frozen == true
    // Each flag is true if either the loaded detail or the line says so. Writing is blocked only
    // by frozen, not by locked, so a locked line can still be unlocked.
    val frozen = (detail?.frozen == true) || groupFrozen
    val locked = (detail?.locked == true) || (current.isLocked == true)
    val detached = (detail?.detached == true) || (current.isDetached == true)
    val canWrite = editable && !frozen
    // A line counts as labor by its nature, positive hours or a labor code in the detail. For
    // example, a "supply" line with laborHours 1.5 is treated as labor.
    val isLabor = current.nature == "labor" || (current.laborHours ?: 0.0) > 0 || detail?.labor?.code != null
    // The code from the detail takes priority over the code stored on the line.
    val currentCode = detail?.labor?.code ?: current.laborCode

    // Position pour la navigation parmi les postes du même sous-total.
    val allLines = sheet?.lines.orEmpty()
    // Lines are compared by group index, with missing treated as 0. When the sheet is null the
    // list is empty and pos is -1.
    val groupLines = allLines.filter { (it.groupIndex ?: 0) == (current.groupIndex ?: 0) }
    val pos = groupLines.indexOfFirst { it.id == current.id }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // The content needs the repository, but the lock button below is decided on its own.
        if (repo != null) {
            with(
                ChiffrageLineDetailSheetContent(
                    onDismiss, current, canWrite, locked, onEdit, isLabor, currentCode, detached, repo, scope,
                    onSheet, detailState, affaireUuid, line, store, loadingState, frozen, errorState, busyState,
                    pos, groupLines, allLines, codePickerState,
                )
            ) { invoke() }
        }
        // Verrou (si modifiable)
        if (canWrite && current.nature != "text") {
            // Shown only for writable lines whose nature is not "text". It is disabled while an
            // action runs or the detail is still loading.
            KrmButton(
                text = if (locked) "\uD83D\uDD13 D\u00e9verrouiller" else "\uD83D\uDD12 Verrouiller",
                onClick = {
                    act {
                        // Sends is_locked as the opposite of the current locked flag, then act
                        // refreshes both sheet and detail.
                        if (locked) updateChiffrageLine(affaireUuid, line.id, mapOf("is_locked" to false))
                        else updateChiffrageLine(affaireUuid, line.id, mapOf("is_locked" to true))
                    }
                },
                variant = KrmButtonVariant.Secondary,
                enabled = !busy && !loading,
                fullWidth = true,
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 16.dp),
            )
        }
    }

    // The codes come from the sheet, so with no sheet the picker is empty.
    if (showCodePicker) {
        val labourCodes = sheet?.laborCodes.orEmpty()
        // Each item title joins the code and a non-blank label with an em dash. A null selection
        // sends nothing.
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

/**
 * Draws an uppercase muted title above a card whose children are stacked with 4 dp spacing.
 */
@Composable
internal fun Block(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title.uppercase(), color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
        KrmCard(padding = 12.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
        }
    }
}

/**
 * The label takes all remaining width through weight, which pushes the value to the right edge. A
 * null tint falls back to the dark gray.
 */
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

/**
 * Draws a pill-shaped label whose background is the same tint at 12% opacity.
 */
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
