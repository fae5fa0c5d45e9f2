/*
 * Shows a bottom sheet that creates an affaire when `affaire` is null and edits the given one
 * otherwise. Its fields come from a server form schema when one is cached or loaded, and from
 * fixed fallback labels when none is. Edited text and choice values live in one state map seeded
 * from the affaire. Customer and manager are held in their own states and chosen through debounced
 * searches. On confirm, the map and the chosen ids are checked against the schema and the original
 * values, then turned into a payload and passed to saveAffaireForm in a coroutine, gated by the
 * edit lock.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.appelsoffres.fieldText
import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSheetFooter
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.documents.DocumentRepository
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Champs à choix (puces), hors champs texte. */
private val AFFAIRE_CHOICE_FIELDS = setOf("status", "priority")

/** Valeurs d'origine du formulaire d'édition, lues sur la fiche. */
private fun AffaireDetail.formValues(): Map<String, String> = mapOf(
    "name" to name, "status" to status, "priority" to priority, "start_date" to startDate?.take(10),
    "end_date" to endDate?.take(10), "budget" to fieldText(budget), "reference" to reference,
    "contract_amount" to fieldText(contractAmount), "currency" to currency, "description" to description,
    "site_address" to site?.address, "site_postal_code" to site?.postalCode, "site_city" to site?.city,
    "surface_m2" to fieldText(surfaceM2), "building_type" to buildingType, "permit_number" to permitNumber,
    "notes" to notes, "customer_id" to customerId?.toString(), "manager_id" to managerId?.toString(),
    "category_id" to categoryId?.toString(),
).mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

/**
 * Création ([affaire] nul) ou modification d'une affaire : formulaire servi par le serveur
 * (`forms.schema.affaire`, cf. [AffaireForm]), client et responsable par recherche.
 */
@Composable
internal fun AffaireFormSheet(affaire: AffaireDetail?, onDismiss: () -> Unit, onSaved: (AffaireDetail) -> Unit) {
    val store = LocalAuthStore.current
    // Without a session the sheet draws nothing.
    val session = store.session ?: return
    val scope = rememberCoroutineScope()
    val repo = remember(session) { AffaireFieldRepository(session) }
    val mode = if (affaire == null) "create" else "update"
    // Starts from the cached schema for this mode so the form can render at once; the effect below
    // replaces it with the loaded one. While it is null, every schema-dependent call falls back to
    // the defaults written after `?:`.
    val schema = remember { mutableStateOf(ServerFormSchemaStore.cached(session, AffaireForm.FORM, mode)) }
    // Reloads when the session or mode changes, passing whether the user holds the form
    // capability.
    LaunchedEffect(session, mode) {
        schema.value = ServerFormSchemaStore.load(session, AffaireForm.FORM, mode, store.hasCapability(AffaireForm.CAPABILITY))
    }
    val s = schema.value
    // Fixed per affaire, and null on create; AffaireForm.check and payload compare against it.
    // Null entries are dropped, and dates keep only their first ten characters, the day part of a
    // timestamp.
    val original = remember(affaire) { affaire?.formValues() }
    // Keyed on the affaire, so opening the sheet for another affaire reseeds the map from that
    // affaire's values.
    val values = remember(affaire) { mutableStateMapOf<String, String>().apply { original?.let { putAll(it) } } }
    val customer = remember(affaire) { mutableStateOf(affaire?.customerId?.let { DocCustomerHit(it, affaire.customer?.name) }) }
    val customerQuery = remember { mutableStateOf("") }
    val customerHits = remember { mutableStateOf<List<DocCustomerHit>>(emptyList()) }
    // Pair of manager id and display name; with no name known, the id is shown as "Utilisateur
    // #id".
    val manager = remember(affaire) { mutableStateOf(affaire?.managerId?.let { it to (affaire.manager?.name ?: "Utilisateur #$it") }) }
    val changingManager = remember { mutableStateOf(false) }
    val managerQuery = remember { mutableStateOf("") }
    val managerHits = remember { mutableStateOf<List<AUserHit>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val serverErrors = remember { mutableStateOf(FormFieldErrors()) }
    // The lock reads a snapshot of the current values through this lambda whenever it needs them.
    val editLock = rememberEditLock("affaire", affaire?.uuid, affaire?.title) { values.toMap() }
    // Champs texte : ceux du schéma servi, sinon ceux des libellés de repli.
    val textKeys = s?.fields?.map { it.key }?.filter { it !in AffaireForm.IDS && it !in AFFAIRE_CHOICE_FIELDS }
        ?: AffaireForm.FALLBACK_LABELS.keys.toList()
    // Null without a schema or without a lookup on customer_id; it selects which customer search
    // runs and its minimum length.
    val lookup = s?.field("customer_id")?.lookup
    fun label(key: String) = AffaireForm.FALLBACK_LABELS[key] ?: key

    // Recherche client : la recherche du schéma servi, sinon celle des documents.
    LaunchedEffect(customerQuery.value, lookup) {
        val q = customerQuery.value.trim()
        // No search runs while a customer is chosen, or while the query is shorter than the larger
        // of 2 and the lookup's minChars. With minChars 3, "ab" clears the hits.
        if (customer.value != null || q.length < maxOf(2, lookup?.minChars ?: 0)) { customerHits.value = emptyList(); return@LaunchedEffect }
        // The effect restarts on every keystroke, which cancels this delay, so only the last query
        // typed within the debounce window is searched.
        delay(store.runtime.searchDebounce)
        // Any search failure becomes an empty hit list instead of an error banner.
        customerHits.value = runCatching {
            if (lookup != null) AffaireForm.searchLookup(session, lookup, q) else DocumentRepository(session).searchCustomers(q)
        }.getOrDefault(emptyList())
    }
    // Manager search always uses the users endpoint with a fixed two-character minimum.
    LaunchedEffect(managerQuery.value) {
        val q = managerQuery.value.trim()
        if (q.length < 2) { managerHits.value = emptyList(); return@LaunchedEffect }
        delay(store.runtime.searchDebounce)
        managerHits.value = runCatching { repo.searchUsers(q) }.getOrDefault(emptyList())
    }

    // Dismissal is ignored while a save is in progress.
    KrmModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        FieldSheetContent(if (affaire == null) "Nouvelle affaire" else "Modifier l'affaire", onDismiss) {
            // The lock banner can hand back field values; only String values are copied into the
            // map.
            EditLockBanner(editLock) { f -> f.forEach { (k, v) -> (v as? String)?.let { values[k] = it } } }
            error.value?.let { KrmErrorBanner(it) }
            for (key in textKeys) {
                KrmTextField(
                    label = s?.labelWithMark(key, label(key), values.toMap()) ?: label(key),
                    value = values[key].orEmpty(),
                    onValueChange = { n -> values[key] = s?.clip(key, values[key].orEmpty(), n) ?: n },
                    enabled = s?.isEditable(key) ?: true,
                    singleLine = s?.field(key)?.type != "textarea",
                )
                // Server-side field errors returned by the last save are shown under their field.
                serverErrors.value.message(key, values.toMap())?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.dangerText) }
            }
            for (key in AFFAIRE_CHOICE_FIELDS) {
                // If the schema yields no options for a choice field, the field is skipped
                // entirely.
                val options = if (key == "status") AffaireForm.statuses(s) else AffaireForm.priorities(s, emptyList())
                if (options.isEmpty()) continue
                Text(s?.label(key, key) ?: key, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Taps are ignored only when a schema marks the field not editable.
                    for ((v, text) in options) KrmChip(text, selected = values[key] == v, onClick = { if (s?.isEditable(key) != false) values[key] = v })
                }
            }
            if (s == null || s.has("customer_id")) {
                val chosen = customer.value
                val customerLabel = s?.labelWithMark("customer_id", "Client", values.toMap()) ?: "Client"
                if (chosen != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$customerLabel : ${chosen.name ?: "Client #${chosen.id}"}", Modifier.weight(1f), color = KrmTheme.Gray.g900)
                    // Clearing the customer and query brings back the search field. The search
                    // effect then runs again once a new query is typed.
                    if (s?.isEditable("customer_id") != false) ActionLink("Changer", KrmTheme.Gray.g500) { customer.value = null; customerQuery.value = "" }
                } else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    KrmTextField(label = customerLabel, value = customerQuery.value, onValueChange = { customerQuery.value = it },
                        placeholder = "Rechercher un client (2 lettres min.)…", enabled = s?.isEditable("customer_id") ?: true)
                    if (customerHits.value.isNotEmpty()) KrmCard(padding = 0.dp) { with(CustomerHitsCardContent(customerHits, customer)) { invoke() } }
                }
            }
            if (s == null || s.has("manager_id")) {
                val managerLabel = s?.labelWithMark("manager_id", "Responsable", values.toMap()) ?: "Responsable"
                // The manager shows as read-only text until "Changer" switches to the search
                // field. That field has no editable check.
                if (!changingManager.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$managerLabel : ${manager.value?.second ?: "—"}", Modifier.weight(1f), color = KrmTheme.Gray.g900)
                    if (s?.isEditable("manager_id") != false) ActionLink("Changer", KrmTheme.Gray.g500) { changingManager.value = true; managerQuery.value = "" }
                } else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    KrmTextField(label = managerLabel, value = managerQuery.value, onValueChange = { managerQuery.value = it },
                        placeholder = "Rechercher un utilisateur (2 lettres min.)…")
                    if (managerHits.value.isNotEmpty()) KrmCard(padding = 0.dp) { with(ManagerHitsCardContent(managerHits, manager, changingManager)) { invoke() } }
                }
            }
            KrmSheetFooter(
                cancelLabel = "Annuler",
                confirmLabel = if (affaire == null) "Créer" else "Enregistrer",
                onCancel = onDismiss,
                confirmEnabled = (s?.canSubmit ?: true) && editLock.canSave,
                busy = busy.value,
                onConfirm = {
                    val v = values.toMap() + listOfNotNull(
                        customer.value?.let { "customer_id" to it.id.toString() },
                        manager.value?.let { "manager_id" to it.first.toString() },
                    )
                    val problems = AffaireForm.check(s, v, original)
                    if (problems.isNotEmpty()) { error.value = problems.values.first(); return@KrmSheetFooter }
                    val fields = AffaireForm.payload(v, original, s?.let { EditableFieldFilter(it) } ?: { true })
                    scope.launch { saveAffaireForm(affaire, repo, fields, editLock, onSaved, v, store, busy, error, serverErrors) }
                },
            )
        }
    }
}
