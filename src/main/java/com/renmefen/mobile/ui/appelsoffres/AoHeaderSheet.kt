/*
 * Bottom sheet that creates a tender from its header fields, or edits the header of an existing
 * one. A server form schema, shown from cache and then reloaded for the session, lets AoServedForm
 * decide labels, editability, clipping, validation and the request body. Text values live in a
 * state map seeded from the existing tender, and at creation a debounced search can pick a
 * customer. Confirming validates and converts the values to typed fields. It then calls create or
 * update and hands the returned detail to onCreated.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.Text
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSheetFooter
import com.renmefen.mobile.ui.components.KrmSheetForm
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.documents.DocumentRepository
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Champs texte de l'en-tête d'AO : clé et libellé local. */
private val AO_HEADER_FIELDS = listOf(
    "name" to "Objet *", "ao_reference" to "Référence AO", "date_remise_offre" to "Date de remise (AAAA-MM-JJ)",
    "budget" to "Budget", "site_address" to "Adresse du site", "site_postal_code" to "Code postal",
    "site_city" to "Ville", "surface_m2" to "Surface (m²)", "building_type" to "Type de bâtiment",
    "description" to "Description",
)

/**
 * Création d'un appel d'offres depuis son en-tête, ou modification de l'en-tête de [existing] :
 * objet, client (recherche), référence, remise, budget, site… Le formulaire servi ([AoServedForm])
 * pilote libellés, éditabilité et validation.
 */
@Composable
fun AoHeaderSheet(existing: AoDetail? = null, onDismiss: () -> Unit, onCreated: (AoDetail) -> Unit) {
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    val mode = AoServedForm.mode(existing?.uuid)
    // The cached schema shows at once. The effect below replaces it with the loaded one, requested
    // with whether the user holds the form's capability.
    val schema = remember { mutableStateOf(ServerFormSchemaStore.cached(session, AoServedForm.FORM, mode)) }
    LaunchedEffect(session) {
        session?.let { schema.value = ServerFormSchemaStore.load(it, AoServedForm.FORM, mode, store.hasCapability(AoServedForm.CAPABILITY)) }
    }
    // Valeurs d'origine : l'en-tête existant, vide à la création.
    val original = remember(existing) {
        // Each header value becomes text for its field. The remise date keeps its first ten
        // characters to fit the AAAA-MM-JJ input, numbers go through fieldText, and nulls become
        // empty strings.
        existing?.let { a ->
            mapOf("name" to a.name, "ao_reference" to a.aoReference, "date_remise_offre" to a.dateRemise?.take(10),
                "budget" to a.budget?.let(::fieldText), "site_address" to a.site?.address, "site_postal_code" to a.site?.postalCode,
                "site_city" to a.site?.city, "surface_m2" to a.surfaceM2?.let(::fieldText), "building_type" to a.buildingType,
                "description" to a.description).mapValues { it.value.orEmpty() }
        } ?: emptyMap()
    }
    // The editable copy starts from original. original stays separate so validation and the submit
    // step can tell which fields were cleared.
    val values = remember { mutableStateMapOf<String, String>().apply { putAll(original) } }
    val customerQuery = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<DocCustomerHit>>(emptyList()) }
    val customer = remember { mutableStateOf<DocCustomerHit?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val s = schema.value
    // The customer field is offered while the schema is still unknown, or when it declares a
    // customer lookup.
    val lookup = s == null || AoServedForm.customerLookup(s) != null

    // Recherche client (délai de saisie), tant qu'aucun client n'est choisi.
    LaunchedEffect(customerQuery.value) {
        val q = customerQuery.value.trim()
        // With fewer than two characters, no session, or a customer already chosen, the results
        // are cleared and no request is made.
        if (q.length < 2 || session == null || customer.value != null) { hits.value = emptyList(); return@LaunchedEffect }
        // Keying the effect on the query cancels a pending delay on each keystroke, so only the
        // last input is searched. A failed search yields an empty list.
        delay(store.runtime.searchDebounce)
        hits.value = runCatching { DocumentRepository(session).searchCustomers(q) }.getOrDefault(emptyList())
    }

    // Dismissal by swipe or outside tap is ignored while a request runs.
    KrmModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        KrmSheetForm(
            title = if (existing == null) "Nouvel appel d'offres" else "Modifier l'en-tête",
            footer = {
                KrmSheetFooter("Annuler", if (existing == null) "Créer" else "Enregistrer", onCancel = onDismiss, busy = busy.value,
                    confirmEnabled = AoServedForm.canSubmit(s), onConfirm = {
                        val v = values.toMap() + listOfNotNull(customer.value?.let { "customer_id" to it.id.toString() })
                        val problems = AoServedForm.problems(s, v, original.takeIf { existing != null })
                        if (problems.isNotEmpty()) { error.value = problems.values.first(); return@KrmSheetFooter }
                        val fields = buildMap<String, Any> {
                            // At creation, or for a field that was already empty, a blank value is
                            // left out entirely.
                            v.forEach { (k, raw) ->
                                val t = raw.trim()
                                // Un champ vidé à la modification part vide, pour que le serveur l'efface.
                                if (t.isEmpty()) { if (!original[k].isNullOrEmpty()) put(k, ""); return@forEach }
                                // budget and surface_m2 go through AoServedForm.parse, falling
                                // back to the trimmed text when it returns null. customer_id is in
                                // v only when a customer is chosen, so the assertion holds and the
                                // numeric id is sent.
                                put(k, if (k == "budget" || k == "surface_m2") AoServedForm.parse(t) ?: t
                                    else if (k == "customer_id") customer.value!!.id else t)
                            }
                        }
                        scope.launch {
                            busy.value = true; error.value = null
                            try {
                                // Without a session the coroutine returns early, and the finally
                                // block still lowers busy.
                                val r = AppelOffreRepository(session ?: return@launch)
                                // The existing tender's uuid selects update. Both paths send the
                                // body AoServedForm builds from the schema and the typed fields.
                                val d = if (existing == null) r.create(AoServedForm.body(s, fields)) else r.update(existing.uuid, AoServedForm.body(s, fields))
                                // onCreated runs only on success. On failure the sheet stays open
                                // with the error banner.
                                onCreated(d)
                            } catch (e: Exception) { error.value = store.errorText(e) }
                            finally { busy.value = false }
                        }
                    })
            },
        ) {
            error.value?.let { item { KrmErrorBanner(it) } }
            // When the schema forbids submitting, this notice accompanies the disabled confirm
            // button.
            if (!AoServedForm.canSubmit(s)) item { Text(AoServedForm.DENIED, style = KrmTheme.captionFont, color = KrmTheme.dangerText) }
            // The customer item goes just before the reference field, after the object, and only
            // at creation.
            AO_HEADER_FIELDS.forEach { (key, label) ->
                if (key == "ao_reference" && lookup && existing == null) item("customer") {
                    Column {
                        val chosen = customer.value
                        // The field shows the chosen customer's name, else the query. Any edit
                        // drops the chosen customer and restarts the search.
                        KrmTextField(
                            label = AoServedForm.label(s, "customer_id", "Client"),
                            value = chosen?.name ?: customerQuery.value,
                            onValueChange = { customer.value = null; customerQuery.value = it },
                            enabled = AoServedForm.editable(s, "customer_id"),
                        )
                        if (chosen == null) AoCustomerHitList(hits, customer)
                    }
                }
                // Items are keyed by field name. Each stored value is what AoServedForm.clip
                // returns from the old and new text, and only description is multi-line.
                item(key) {
                    KrmTextField(
                        label = AoServedForm.label(s, key, label),
                        value = values[key].orEmpty(),
                        onValueChange = { n -> values[key] = AoServedForm.clip(s, key, values[key].orEmpty(), n) },
                        enabled = AoServedForm.editable(s, key),
                        singleLine = key != "description",
                    )
                }
            }
        }
    }
}
