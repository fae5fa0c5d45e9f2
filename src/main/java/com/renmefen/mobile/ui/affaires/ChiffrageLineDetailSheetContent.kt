/*
 * Draws the body of a bottom sheet for one costing line and wires its edit actions to the
 * repository. The header row with the title, subtitle and close button sits outside a scrolling
 * area. That area holds the error banner, state tags, quantities, the detail blocks that have been
 * loaded and, for writers, the edit buttons. All changing state (detail, loading, error, busy,
 * code picker) lives in MutableState objects passed in by the caller, so the sheet only reads and
 * writes them. Every repository change goes through runAction, which refuses to start while
 * busyState is set, hands the returned costing to onSheet and then reloads this line's detail;
 * moveLine builds a full reordered id list before calling it.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Engineering
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Corps de la feuille de détail d'une ligne de chiffrage : en-tête, détail, puis actions. */
internal class ChiffrageLineDetailSheetContent(
    private val onDismiss: () -> Unit,
    private val current: ChiffrageLine,
    private val canWrite: Boolean,
    private val locked: Boolean,
    private val onEdit: () -> Unit,
    private val isLabor: Boolean,
    private val currentCode: String?,
    private val detached: Boolean,
    private val repo: AffaireRepository,
    private val scope: CoroutineScope,
    private val onSheet: (AffaireChiffrage) -> Unit,
    private val detailState: MutableState<ChiffrageLineDetail?>,
    private val affaireUuid: String,
    private val line: ChiffrageLine,
    private val store: AuthStore,
    private val loadingState: MutableState<Boolean>,
    private val frozen: Boolean,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val pos: Int,
    private val groupLines: List<ChiffrageLine>,
    private val allLines: List<ChiffrageLine>,
    private val codePickerState: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension operator, so a caller already inside a column invokes
     * the instance like a composable; the Column below stacks the fixed header above the scrolling
     * body.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // Barre d'en-tête hors de la zone défilante : l'identité de la ligne reste visible.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = KrmTheme.spacing,
                        top = 6.dp,
                        end = 8.dp,
                        bottom = 6.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the text column all width left after the close button, so long
                // titles ellipsize instead of pushing the button off the row.
                Column(Modifier.weight(1f)) {
                    // A null or blank designation falls back to the generic label, so the header
                    // is never empty.
                    Text(
                        current.designation?.takeIf { it.isNotBlank() } ?: "Ligne",
                        style = KrmTheme.font(16, FontWeight.Bold),
                        color = KrmTheme.Gray.g900,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    val code = current.code
                    // listOfNotNull drops only the null parts. For example, a code X12 whose
                    // sourceLabel is S, a null nature label and category C give "X12 (S) · C".
                    val sub = listOfNotNull(
                        code?.let {
                            // Le code est suivi de l'étiquette de sa provenance, s'il y en a une.
                            val src = sourceLabel(current.codeSource)
                            // When sourceLabel returns null, the code is shown bare without empty
                            // parentheses.
                            if (src != null) "$it ($src)" else it
                        },
                        lineNatureLabel(current.nature),
                        current.category
                    ).joinToString(" · ")
                    // If the code, nature label and category are all null, the joined string is
                    // empty and the subtitle line is skipped.
                    if (sub.isNotBlank()) {
                        Text(
                            sub,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g500,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Filled.Close,
                        "Fermer",
                        tint = KrmTheme.Gray.g600
                    )
                }
            }
            // Only this block scrolls. Padding is applied after verticalScroll, so it sits inside
            // the scrolled content rather than around the viewport.
            Column(
                Modifier
                    .fillMaxWidth()
                    // Hauteur bornée : le contenu défile dans cette hauteur.
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                    .padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The banner is the first item in the scroll area, so a failed action or reload
                // shows above everything else.
                errorState.value?.let { KrmErrorBanner(it) }
                // Tags d'état de la ligne.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each tag is independent, so any combination of the four can appear side by
                    // side.
                    if (frozen) Tag("Figée (devis validé)", KrmTheme.warning)
                    if (locked) Tag("Protégée", KrmTheme.Gray.g500)
                    if (detached) Tag("Dissociée du produit", KrmTheme.warning)
                    // Only an explicit false shows the internal tag; a null showInClient adds
                    // nothing.
                    if (current.showInClient == false) Tag("Interne", KrmTheme.Gray.g400)
                }
                // The quantity card renders from current alone and does not wait for the detail
                // load.
                KrmCard(padding = 12.dp) {
                    ChiffrageLineQuantityRows(current)
                }

                // Chargement du détail / blocs
                if (loadingState.value) KrmLoading()
                // The spinner and the blocks can show together when a previous detail is still
                // held while loading. Each block appears only if its part of the detail is
                // non-null.
                detailState.value?.let { d ->
                    d.coef?.let { cf -> Block("Coefficient") { CoefDetailRows(cf) } }
                    d.purchase?.let { pu -> Block("Prix d'achat") { PurchaseDetailRows(pu) } }
                    d.product?.let { pr -> Block("Produit") { ProductDetailRows(pr) } }
                    // The labour block depends on isLabor rather than on a detail field, and it
                    // receives both the detail and the line.
                    if (isLabor) Block("Main-d'œuvre") { LaborDetailRows(d, current) }
                    d.margin?.let { m -> Block("Marge") { MarginDetailRows(m) } }
                }

                // Without write rights, none of the action buttons render and only the explanatory
                // text below is shown.
                if (canWrite) {
                    // Une ligne protégée n'offre pas le bouton de modification.
                    if (!locked) {
                        // Edit only calls onEdit and does not go through runAction, but it is
                        // still disabled while another action is running.
                        KrmPrimaryButton(
                            "Modifier la ligne",
                            icon = Icons.Filled.Edit,
                            enabled = !busyState.value,
                            onClick = onEdit
                        )
                    }
                    // Both buttons take equal width. Each reads pos, which is this line's index
                    // within groupLines, with -1 meaning the line is not in the group.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Disabled on the first line of the group (pos 0) and also when pos is -1.
                        KrmSecondaryButton(
                            "Monter",
                            icon = Icons.Filled.ArrowUpward,
                            enabled = !busyState.value && pos > 0,
                            onClick = {
                                moveLine(
                                    pos,
                                    groupLines,
                                    allLines,
                                    current,
                                    affaireUuid,
                                    repo,
                                    scope,
                                    busyState,
                                    onSheet,
                                    store,
                                    errorState,
                                    line,
                                    detailState,
                                    loadingState,
                                    -1
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                        // With a group of three lines, lastIndex is 2, so this is enabled only for
                        // pos 0 or 1. The pos >= 0 check keeps it disabled for a line missing from
                        // the group.
                        KrmSecondaryButton(
                            "Descendre",
                            icon = Icons.Filled.ArrowDownward,
                            enabled = !busyState.value && pos >= 0 && pos < groupLines.lastIndex,
                            onClick = {
                                moveLine(
                                    pos,
                                    groupLines,
                                    allLines,
                                    current,
                                    affaireUuid,
                                    repo,
                                    scope,
                                    busyState,
                                    onSheet,
                                    store,
                                    errorState,
                                    line,
                                    detailState,
                                    loadingState,
                                    +1
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Gestion du code de main-d'œuvre rattaché.
                    if (isLabor) {
                        // The label depends only on whether currentCode is blank. Clicking just
                        // raises the shared codePickerState flag, and nothing in this code reads
                        // it back.
                        KrmSecondaryButton(
                            if (currentCode.isNullOrBlank()) {
                                "Poser un code de main-d'œuvre"
                            } else {
                                "Changer le code de main-d'œuvre"
                            },
                            icon = Icons.Filled.Engineering,
                            enabled = !busyState.value,
                            onClick = { codePickerState.value = true }
                        )
                        // A detached line offers reattach. Otherwise, detach is offered only when
                        // a code is set and the loaded detail includes a product, so it stays
                        // hidden until the detail has arrived.
                        if (detached) {
                            KrmSecondaryButton(
                                "Rattacher au produit",
                                icon = Icons.Filled.Link,
                                enabled = !busyState.value,
                                onClick = {
                                    runAction(
                                        repo, scope, busyState, onSheet, store, errorState,
                                        affaireUuid, line, detailState, loadingState,
                                        { reattachChiffrageLine(affaireUuid, line) }
                                    )
                                }
                            )
                        } else if (!currentCode.isNullOrBlank() && detailState.value?.product != null) {
                            // The detach call passes currentCode along with the line. Both actions
                            // reuse runAction, so they share the busy guard and the detail reload.
                            KrmSecondaryButton(
                                "Dissocier du produit",
                                icon = Icons.Filled.LinkOff,
                                enabled = !busyState.value,
                                onClick = {
                                    runAction(
                                        repo, scope, busyState, onSheet, store, errorState,
                                        affaireUuid, line, detailState, loadingState,
                                        { detachChiffrageLine(affaireUuid, line, currentCode) }
                                    )
                                }
                            )
                        }
                    }
                    // This spinner tracks busyState, separately from the detail-loading spinner
                    // above.
                    if (busyState.value) KrmLoading()
                } else {
                    // Lecture seule : ligne figée (devis validé) ou droits insuffisants — le détail
                    // ci-dessus reste consultable.
                    Text(
                        text = if (frozen) {
                            "Ligne d'un devis validé : elle est figée et ne se modifie plus."
                        } else {
                            "Lecture seule : vos droits ne permettent pas de modifier ce chiffrage."
                        },
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500
                    )
                }
            }
        }
    }
}

/** Exécute une action sur le dépôt (une seule à la fois), remonte la feuille puis recharge le détail. */
internal fun runAction(
    repo: AffaireRepository, scope: CoroutineScope, busyState: MutableState<Boolean>,
    onSheet: (AffaireChiffrage) -> Unit, store: AuthStore, errorState: MutableState<String?>,
    affaireUuid: String, line: ChiffrageLine, detailState: MutableState<ChiffrageLineDetail?>,
    loadingState: MutableState<Boolean>, block: suspend AffaireRepository.() -> AffaireChiffrage,
) {
    // The check runs before launching, so a click made while an action is already flagged busy
    // starts nothing and is dropped silently.
    if (busyState.value) return
    // Everything below runs in the caller's scope. The state writes happen inside the coroutine,
    // which keeps each action's steps in order.
    scope.launch {
        busyState.value = true
        // Clearing the previous error first means a banner shown after this point belongs to this
        // action.
        errorState.value = null
        try {
            // block is a repository extension lambda, so the action runs against repo. onSheet
            // receives the updated costing before the detail reload. If block throws, onSheet is
            // not called and the reload is skipped.
            onSheet(repo.block())
            try {
                // The reload uses line.id rather than current.id. If it fails, the sheet has
                // already been updated and the old detail value stays in place.
                detailState.value = repo.lineDetail(affaireUuid, line.id)
                // Clears any error again so a successful reload leaves no banner.
                errorState.value = null
            } catch (e: Exception) {
                errorState.value = store.errorText(e)
            }
            // loadingState is cleared whether the reload succeeded or failed, but is left
            // unchanged when the action itself threw.
            loadingState.value = false
        } catch (e: Exception) {
            errorState.value = store.errorText(e)
        }
        // Reached after either outcome caught above, so the buttons re-enable after a failure as
        // well as a success.
        busyState.value = false
    }
}

/** Permute la ligne avec sa voisine du même sous-total ([delta] = -1 ou +1) et envoie l'ordre complet. */
internal fun moveLine(
    pos: Int, groupLines: List<ChiffrageLine>, allLines: List<ChiffrageLine>, current: ChiffrageLine,
    affaireUuid: String, repo: AffaireRepository, scope: CoroutineScope, busyState: MutableState<Boolean>,
    onSheet: (AffaireChiffrage) -> Unit, store: AuthStore, errorState: MutableState<String?>, line: ChiffrageLine,
    detailState: MutableState<ChiffrageLineDetail?>, loadingState: MutableState<Boolean>, delta: Int,
) {
    // target is the neighbour's index within groupLines.
    val target = pos + delta
    // Stops when the line is not in its group (pos -1) or the neighbour would fall outside the
    // group, which matches the button enablement.
    if (pos < 0 || target < 0 || target >= groupLines.size) return
    val other = groupLines[target]
    // The swap happens in the full list of line ids, not just the group, so lines outside the
    // group keep their places. With allLines A,B,C,D, group B,D, pos 0 and delta +1, the neighbour
    // is D and the order sent is A,D,C,B.
    val ids = allLines.map { it.id }.toMutableList()
    val a = ids.indexOf(current.id)
    val b = ids.indexOf(other.id)
    // If either id is missing from allLines, nothing is sent. Doing the swap with -1 indexes would
    // throw.
    if (a < 0 || b < 0) return
    ids[a] = other.id
    ids[b] = current.id
    // The whole reordered id list is sent in one call, and the result flows through runAction's
    // busy guard, sheet update and detail reload.
    runAction(repo, scope, busyState, onSheet, store, errorState, affaireUuid, line, detailState, loadingState) {
        reorderChiffrage(affaireUuid, ids)
    }
}
