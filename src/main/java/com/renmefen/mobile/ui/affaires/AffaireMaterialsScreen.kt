/*
 * Shows an affaire's materials and expenses grouped by lot and category, with add, validate,
 * reject and delete actions. loadMaterialsData is the one loader: the first launch,
 * pull-to-refresh and every write call it, and it fills the shared data, error and loading states.
 * Permission flags nest the global permissions, a per-affaire memo and the server's can block
 * through CanRule.resolve. Row actions store the chosen item in validating, confirmReject or
 * confirmDelete, and the screen draws the matching sheet or dialog. Confirming goes through act,
 * which marks the row busy, runs the write, reloads and sets a banner.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.AffaireForm.parseNum
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.maintenance.Section
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

/** Charge le matériel de l'affaire, groupé par lot et catégorie. */
internal suspend fun loadMaterialsData(
    repo: AffaireFieldRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    data: MutableState<MatGrouped?>, loading: MutableState<Boolean>,
) {
    // loading is always set back to false, because the catch swallows any Exception.
    loading.value = true
    try {
        // On failure, data keeps its previous value and only error changes; on success, error is
        // cleared.
        data.value = repo.materials(uuid)
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Pull-to-refresh du matériel. */
internal suspend fun refreshMaterialsData(
    refreshing: MutableState<Boolean>, repo: AffaireFieldRepository, uuid: String, store: AuthStore,
    error: MutableState<String?>, data: MutableState<MatGrouped?>, loading: MutableState<Boolean>,
) {
    // refreshing drives the pull indicator separately; the inner load also toggles loading.
    refreshing.value = true
    loadMaterialsData(repo, uuid, store, error, data, loading)
    refreshing.value = false
}

/** Matériel et dépenses d'une affaire : validation, refus, suppression. */
@Composable
fun AffaireMaterialsScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val session = store.session ?: return
    val repo = remember(session) { AffaireFieldRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<MatGrouped?>(null) }
    val loading = remember { mutableStateOf(true) }
    val banner = remember { mutableStateOf<String?>(null) }
    val onlyPending = remember { mutableStateOf(false) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val validating = remember { mutableStateOf<MatItem?>(null) }
    val confirmReject = remember { mutableStateOf<MatItem?>(null) }
    val confirmDelete = remember { mutableStateOf<MatItem?>(null) }
    // Unlike the other states, the add-sheet flag is saveable, so an open sheet survives state
    // restoration.
    val adding = rememberSaveable { mutableStateOf(false) }

    // Loads once per uuid.
    LaunchedEffect(uuid) { loadMaterialsData(repo, uuid, store, error, data, loading) }

    // Écriture sur une ligne, puis rechargement et bandeau.
    fun act(m: MatItem, done: String, block: suspend () -> Unit) {
        // Only one busy row is tracked, so a second act started before the first ends takes over
        // the spinner.
        scope.launch {
            busyId.value = m.id; error.value = null; banner.value = null
            try {
                // If the write throws, there is no reload and no banner. If the write succeeds but
                // the reload fails, the banner and the error are both set, because
                // loadMaterialsData reports through error instead of throwing.
                block()
                loadMaterialsData(repo, uuid, store, error, data, loading)
                banner.value = done
            } catch (e: Exception) {
                error.value = store.errorText(e)
            }
            // Cleared in both outcomes so the row's actions come back.
            busyId.value = null
        }
    }

    val grouped = data.value
    // Flattens every group's categories and appends the unassigned categories, so rows outside any
    // lot are counted too.
    val categoriesAll = grouped?.groups.orEmpty().flatMap { it.categories.orEmpty() } + grouped?.unassigned.orEmpty()
    val all = categoriesAll.flatMap { it.items.orEmpty() }
    val pendingCount = all.count { it.status == "pending" }
    // Without a memo entry for this affaire, a default AffaireCan is used.
    val memo = AffaireCanMemo.get(uuid) ?: AffaireCan()
    val canWrite = store.can("affaires.update") || store.can("affaires.manage")
    // canWrite is the innermost default, resolved with the memo entry. That result is the default
    // when resolving the server's can block for the given key.
    val canAdd = CanRule.resolve(grouped?.can, "create", CanRule.resolve(memo.materialsCreate, canWrite))
    val canValidate = CanRule.resolve(grouped?.can, "validate", CanRule.resolve(memo.materialsValidate, canWrite))

    KrmScaffold(title = "Matériel et dépenses", onBack = { nav.popBackStack() }, actions = {
        if (canAdd) TextButton(onClick = { adding.value = true }) { Text("Ajouter") }
    }) { padding ->
        AffaireMaterialsPullToRefreshContent(
            scope, repo, uuid, store, refreshing, error, data, loading, grouped, all, pendingCount, canAdd,
            categoriesAll, canValidate, memo, gedRepo, banner, onlyPending, busyId, viewing, validating,
            confirmReject, confirmDelete,
        )(padding)
    }

    // These states are remembered inside the if, so each opening of the sheet starts empty.
    if (adding.value) {
        val label = remember { mutableStateOf("") }
        val qty = remember { mutableStateOf("") }
        val unit = remember { mutableStateOf("") }
        val category = remember { mutableStateOf<Long?>(null) }
        val photo = remember { mutableStateOf<PickedFile?>(null) }
        val categories = remember { mutableStateOf<List<MatCategoryRef>>(emptyList()) }
        // Categories are fetched each time the sheet opens; a failure goes to the screen's error
        // banner.
        LaunchedEffect(Unit) {
            try { categories.value = repo.materialCategories(uuid).categories.orEmpty() } catch (e: Exception) { error.value = store.errorText(e) }
        }
        KrmModalBottomSheet(onDismissRequest = { adding.value = false }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                KrmTextField("Libellé *", label.value, { label.value = it }, placeholder = "Ex. Sacs de ciment")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmTextField("Quantité", qty.value, { qty.value = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                    KrmTextField("Unité", unit.value, { unit.value = it }, Modifier.weight(1f), placeholder = "m, u, kg…")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    categories.value.forEach { c -> KrmChip(c.name ?: "Catégorie", selected = category.value == c.id, onClick = { category.value = c.id }) }
                }
                if (store.hasModule("ged")) FieldPhotoPicker(photo = photo.value, onPhotoChange = { photo.value = it })
                KrmPrimaryButton("Ajouter le matériel", enabled = label.value.isNotBlank()) {
                    // The sheet closes before the request, so the outcome shows only as the banner
                    // or the error.
                    adding.value = false
                    // Quantity goes through parseNum, a blank unit becomes null, and the category
                    // stays null when no chip was tapped.
                    val fields = mapOf("label" to label.value.trim(), "quantity" to parseNum(qty.value),
                        "unit" to unit.value.trim().ifBlank { null }, "category_id" to category.value)
                    scope.launch {
                        error.value = null; banner.value = null
                        try {
                            // The photo is sent as the "photo" part only when one was picked; the
                            // picker appears only with the ged module.
                            repo.addMaterial(uuid, fields, photo.value?.let { UploadFile("photo", it.name, it.bytes, it.mime) })
                            loadMaterialsData(repo, uuid, store, error, data, loading)
                            banner.value = "Matériel ajouté."
                        } catch (e: Exception) {
                            error.value = store.errorText(e)
                        }
                    }
                }
            }
        }
    }
    validating.value?.let { m ->
        val err = remember(m) { mutableStateOf<String?>(null) }
        // Keyed on the item, so validating another row refills the fields from that row's own
        // values.
        val qty = remember(m) { mutableStateOf(m.quantity?.toString() ?: "") }
        val sell = remember(m) { mutableStateOf(m.sellPrice?.toString() ?: "") }
        val cost = remember(m) { mutableStateOf(m.costPrice?.toString() ?: "") }
        KrmModalBottomSheet(onDismissRequest = { validating.value = null }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The sheet closes before act starts, so the row's spinner shows the progress.
                MaterialValidateSheetContent(m, { q, s, c ->
                    validating.value = null
                    act(m, "Matériel validé.") { repo.validateMaterial(uuid, m.id, q, s, c) }
                }, err, qty, sell, cost)
            }
        }
    }
    // Rejecting needs this confirmation; dismissing the dialog only clears the state.
    confirmReject.value?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmReject.value = null },
            title = { Text("Refuser") },
            text = { Text("${m.label ?: "Cette ligne"} sera refusée.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReject.value = null
                    act(m, "Matériel refusé.") { repo.rejectMaterial(uuid, m.id) }
                }) { Text("Refuser", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmReject.value = null }) { Text("Annuler") } },
        )
    }
    // Same flow as reject, but calls deleteMaterial.
    confirmDelete.value?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Supprimer") },
            text = { Text("${m.label ?: "Cette ligne"} sera supprimée.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    act(m, "Matériel supprimé.") { repo.deleteMaterial(uuid, m.id) }
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Annuler") } },
        )
    }
    // Opens when a thumbnail is tapped and closes by clearing viewing.
    viewing.value?.let { f -> GedViewerDialog(file = f, onDismiss = { viewing.value = null }) }
}

/** Bandeau des totaux : vente, coût, marge. */
@Composable
internal fun LazyItemScope.TotalsStrip(totals: MatTotals) {
    KrmCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Currency is fixed to EUR, and a total that docFmtMoney cannot format shows as a
            // dash.
            listOf("Vente" to totals.sell, "Coût" to totals.cost, "Marge" to totals.margin).forEach { (label, v) ->
                Column {
                    Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    Text(docFmtMoney(v, "EUR") ?: "—", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
                }
            }
        }
    }
}

/** En-tête de liste : nombre de lignes et filtre « à valider ». */
@Composable
internal fun LazyItemScope.ListHeader(totalCount: Int, pendingCount: Int, onlyPending: Boolean, onTogglePending: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$totalCount ligne(s)", Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.font(14, FontWeight.SemiBold))
        // The chip stays while the filter is on, so it can still be turned off after the pending
        // count drops to zero.
        if (pendingCount > 0 || onlyPending) KrmChip("À valider ($pendingCount)", selected = onlyPending, onClick = onTogglePending)
    }
}

/** Liste vide. */
@Composable
internal fun LazyItemScope.EmptyHint(canAdd: Boolean) {
    KrmEmptyState(
        title = "Aucun matériel",
        message = if (canAdd) "Le matériel et les dépenses saisis sur le chantier apparaîtront ici." else null,
    )
}

/** Une catégorie et ses lignes, avec les actions permises. */
@Composable
internal fun LazyItemScope.MaterialsCategory(
    label: String?, items: List<MatItem>, canValidate: Boolean, memo: AffaireCan, gedRepo: GedRepository,
    busyId: MutableState<Long?>, viewing: MutableState<GedFile?>, validating: MutableState<MatItem?>,
    confirmReject: MutableState<MatItem?>, confirmDelete: MutableState<MatItem?>,
) {
    Section(label ?: "Sans catégorie", "${items.size}") {
        items.forEachIndexed { i, m ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A thumbnail is shown only when the photo converts to a GedFile; tapping it opens
                // the viewer.
                m.photo?.toGedFile()?.let { f -> GedThumb(f, gedRepo, Modifier.size(44.dp).clickable { viewing.value = f }) }
                Column(Modifier.weight(1f)) {
                    Text(m.label ?: "Matériel", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOfNotNull(
                            m.quantity?.let { q -> "$q ${m.unit.orEmpty()}".trim() },
                            docFmtMoney(m.totalSell, "EUR"),
                            m.expenseDate?.let { fmtDay(it) },
                        ).joinToString(" · "),
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    )
                }
                // While this row is busy, the spinner replaces validate and reject, and delete is
                // hidden too.
                if (busyId.value == m.id) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else if (m.status == "pending") {
                    // Validate uses the item's own canValidate, but reject uses the affaire memo;
                    // both fall back to the screen flag.
                    if (CanRule.resolve(m.canValidate, canValidate)) ActionLink("Valider", krmPrimary) { validating.value = m }
                    if (CanRule.resolve(memo.materialsReject, canValidate)) ActionLink("Refuser", KrmTheme.danger) { confirmReject.value = m }
                }
                // Delete is offered for rows in any status, not only pending ones.
                if (busyId.value != m.id && CanRule.resolve(memo.materialsDelete, canValidate)) {
                    ActionLink("Supprimer", KrmTheme.Gray.g500) { confirmDelete.value = m }
                }
            }
            // Dividers go between rows, never after the last.
            if (i < items.lastIndex) KrmDivider(indent = 14.dp)
        }
    }
}
