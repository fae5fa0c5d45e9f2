/*
 * Builds the form that creates a customer (null customer) or updates one, and sends only the
 * fields the form allows. The form starts from a cached field schema for the session and mode, and
 * a LaunchedEffect replaces it with a loaded one. Values live in a string state map seeded from
 * the customer or from a default type, and the edit lock takes snapshots of that map. On confirm,
 * local rules run first and the schema's checks second. The remaining values are then filtered,
 * normalized and blanks turned to null before saveCustomerEdit runs in a coroutine.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSheetFooter
import com.renmefen.mobile.ui.components.KrmSheetForm
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Champs texte de la fiche client, dans l'ordre d'affichage, avec leur libellé par défaut. */
private val CUSTOMER_TEXT_FIELDS = listOf(
    "company_name" to "Raison sociale", "civility" to "Civilité", "first_name" to "Prénom",
    "last_name" to "Nom", "email" to "E-mail", "phone" to "Téléphone", "mobile" to "Mobile",
    "website" to "Site web", "siret" to "SIRET", "vat_number" to "N° TVA intracommunautaire",
    "public_service_code" to "Code service (Chorus Pro)",
    "public_engagement_number" to "N° d'engagement (Chorus Pro)",
)

/** Champs Chorus Pro : affichés pour le type « Collectivité » seulement. */
private val CHORUS_FIELDS = setOf("public_service_code", "public_engagement_number")

/**
 * Création ([customer] null) ou modification d'un client : formulaire servi par le serveur
 * (`forms/customer`) quand il est annoncé, sinon contrôles locaux ([CustomerFormRules]) ;
 * SIREN/SIRET/TVA normalisés et vérifiés par le schéma ([FrenchBusinessIds]).
 */
@Composable
fun CustomerEditSheet(customer: CustomerDetail?, onDismiss: () -> Unit, onSaved: (CustomerDetail) -> Unit) {
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    val mode = if (customer == null) "create" else "update"
    // Starts from the cached schema so the form can render before the load finishes. A null value
    // means the form falls back to defaults and local rules.
    val schema = remember { mutableStateOf(CustomerFormSchemaStore.cached(session, mode)) }
    LaunchedEffect(session, mode) {
        // Nothing loads without a session. The capability flag tells the loader whether a
        // server-served form schema is announced.
        session?.let { schema.value = CustomerFormSchemaStore.load(it, mode, store.hasCapability("forms.schema.customer")) }
    }
    // Valeurs d'origine : celles du client, ou le type par défaut à la création.
    val original = remember(customer) {
        (customer?.formValues() ?: mapOf("type" to "company")).mapValues { it.value ?: "" }
    }
    // Keyed on customer, so switching customers reseeds the values. Every value is a string, and a
    // null from formValues becomes an empty string.
    val values = remember(customer) { mutableStateMapOf<String, String>().apply { putAll(original) } }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val serverErrors = remember { mutableStateOf(FormFieldErrors()) }
    // The lock's snapshot lambda reads the live values each time it is called.
    val editLock = rememberEditLock("customer", customer?.uuid, customer?.name) { values.toMap() }
    val s = schema.value
    val type = values["type"].orEmpty()

    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        KrmSheetForm(
            title = if (customer == null) "Nouveau client" else "Modifier le client",
            footer = {
                KrmSheetFooter(
                    cancelLabel = "Annuler",
                    confirmLabel = "Enregistrer",
                    onCancel = onDismiss,
                    confirmEnabled = (s?.canSubmit ?: true) && editLock.canSave,
                    busy = busy.value,
                    onConfirm = {
                        val v = values.toMap()
                        // Contrôles locaux d'abord, puis ceux du schéma servi.
                        val local = CustomerFormRules.error(
                            type, v["company_name"].orEmpty(), v["first_name"].orEmpty(), v["last_name"].orEmpty(),
                            v["siret"].orEmpty(), v["public_service_code"].orEmpty(), v["public_engagement_number"].orEmpty(),
                        )
                        val problems = s?.validate(v, original).orEmpty()
                        if (local != null || problems.isNotEmpty()) {
                            // Only one message is shown: the local rule's message if there is one,
                            // otherwise the schema's first problem.
                            error.value = local ?: problems.values.first()
                            return@KrmSheetFooter
                        }
                        // Envoi restreint aux champs éditables, normalisés selon leur format.
                        val fields = LinkedHashMap<String, Any?>()
                        for ((k, raw) in v) {
                            // With a schema, fields it marks as not editable are left out of the
                            // request.
                            if (s != null && !s.isEditable(k)) continue
                            // The Chorus fields are only sent for a public customer type, even if
                            // values remain from an earlier type.
                            if (k in CHORUS_FIELDS && !CustomerFormRules.isPublic(type)) continue
                            val f = s?.field(k)
                            // Values are trimmed, and normalized by FrenchBusinessIds only when
                            // the schema describes the field.
                            val n = if (f != null) FrenchBusinessIds.normalizeFor(f, raw.trim()) else raw.trim()
                            // An empty value is sent as null, so clearing a field, for example "
                            // " trimmed to "", sends null.
                            fields[k] = n.ifBlank { null }
                        }
                        scope.launch {
                            // Without a session the coroutine returns and nothing is saved.
                            saveCustomerEdit(customer, CustomerManageRepository(session ?: return@launch), fields, editLock,
                                onSaved, v, store, busy, error, serverErrors)
                        }
                    },
                )
            },
        ) {
            // Restoring from the lock banner copies only String values back into the form.
            item { EditLockBanner(editLock) { f -> f.forEach { (k, v) -> (v as? String)?.let { values[k] = it } } } }
            error.value?.let { msg -> item { KrmErrorBanner(msg) } }
            item {
                // Uses the schema's label when there is a schema, otherwise "Type".
                Text(s?.label("type", "Type") ?: "Type", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Type options come from the schema when there is one, with the local list as
                    // fallback.
                    for ((key, label) in s?.options("type", CustomerFormRules.typeOptions()) ?: CustomerFormRules.typeOptions()) {
                        // A chip changes the type unless the schema marks the type as not
                        // editable. With no schema, `!= false` lets it through.
                        KrmChip(label, selected = key == type, onClick = { if (s?.isEditable("type") != false) values["type"] = key })
                    }
                }
            }
            for ((key, fallback) in CUSTOMER_TEXT_FIELDS) {
                // The Chorus fields appear only for a public type.
                if (key in CHORUS_FIELDS && !CustomerFormRules.isPublic(type)) continue
                // The company name appears only for types that need one.
                if (key == "company_name" && !CustomerFormRules.needsCompanyName(type)) continue
                item(key) {
                    KrmTextField(
                        label = s?.labelWithMark(key, fallback, type) ?: fallback,
                        value = values[key].orEmpty(),
                        onValueChange = { n -> values[key] = s?.clip(key, values[key].orEmpty(), n) ?: n },
                        enabled = s?.isEditable(key) ?: true,
                    )
                    // Shows the server's error for this field, computed from the current values.
                    serverErrors.value.message(key, values.toMap())?.let {
                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.dangerText)
                    }
                }
            }
        }
    }
}
