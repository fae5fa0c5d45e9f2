package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.forms.ServerFormLookup
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.squareup.moshi.Types
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.projects.ProjSearchSheet
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Liens Affaire / Client des notes de frais, pilotés par le schéma serveur.
 *
 *  - un champ absent du schéma, ou dont le lookup est refusé, n'est jamais
 *    affiché ni envoyé ;
 *  - un champ non modifiable n'est pas envoyé ;
 *  - l'affichage utilise les libellés serveur, avec des libellés de repli
 *    locaux quand le schéma n'en fournit pas.
 */
object ExpenseLinks {
    const val AFFAIRE = "affaire_id"
    const val CUSTOMER = "customer_id"
    val KEYS = listOf(AFFAIRE, CUSTOMER)

    /** Capacité serveur des liens affaire / client. */
    const val CAPABILITY = "hr.expenses.affaire_client"

    // Chemins de repli quand le schéma ne fournit pas de lookup.
    private const val DEFAULT_AFFAIRE_PATH = "hr/expenses/affaires"
    private const val DEFAULT_CUSTOMER_PATH = "lookups/customers"

    /** Le champ est présent dans le schéma et son lookup n'est pas refusé. */
    fun shown(schema: ServerFormSchema?, key: String): Boolean =
        schema != null && schema.has(key) && schema.lookupAllowed(key) != false

    fun anyShown(schema: ServerFormSchema?): Boolean =
        KEYS.any { shown(schema, it) }

    /** Sans schéma, le champ est considéré modifiable. */
    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** Le schéma exige ce champ à la soumission. */
    fun requiredOnSubmit(schema: ServerFormSchema?, key: String): Boolean =
        schema?.field(key)?.requiredOnSubmit ?: false

    /** Libellé serveur, ou libellé de repli local. */
    fun label(schema: ServerFormSchema?, key: String): String =
        schema?.label(key, fallbackLabel(key)) ?: fallbackLabel(key)

    /**
     * Any key other than AFFAIRE gets the customer label.
     */
    private fun fallbackLabel(key: String): String =
        if (key == AFFAIRE) "Affaire" else "Client"

    /** Indication affichée quand le champ est requis à la soumission. */
    fun submitHint(schema: ServerFormSchema?, key: String): String? =
        if (requiredOnSubmit(schema, key))
            "Obligatoire pour soumettre la note (le brouillon peut rester sans)."
        else null

    /** Contrat serveur `lookup`, ou repli par défaut. */
    fun lookup(schema: ServerFormSchema?, key: String): ServerFormLookup =
        schema?.field(key)?.lookup
            ?: ServerFormLookup(
                path = if (key == AFFAIRE) DEFAULT_AFFAIRE_PATH else DEFAULT_CUSTOMER_PATH,
                // Client : 1 caractère minimum ; affaire : aucun minimum.
                minChars = if (key == AFFAIRE) 0 else 1,
            )

    /** Items → libellé métier + information secondaire. */
    fun hits(data: Map<String, Any?>, key: String, lookup: ServerFormLookup): List<KrmPickerItem<Long>> {
        // A missing or non-list "items" entry yields an empty result instead of failing.
        val items = data["items"] as? List<*> ?: emptyList<Any>()
        return items.mapNotNull { raw ->
            val m = raw as? Map<*, *> ?: return@mapNotNull null
            // Items without a numeric id in the lookup's value field are dropped, since the picker
            // keys on Long.
            val id = ServerFormValues.text(m[lookup.value])?.toLongOrNull()
                ?: return@mapNotNull null
            if (key == AFFAIRE) {
                val ref = hitText(m, "reference")
                val name = hitText(m, lookup.label)
                // For example, reference "A12" and name "Pont" give "A12 — Pont". With neither
                // present the join is empty and the label falls back to "Affaire #id".
                val label = listOfNotNull(ref, name).joinToString(" — ")
                    .ifBlank { "Affaire #$id" }
                // The code is only shown as secondary text when it differs from the reference
                // already in the label, so it is never repeated.
                val secondary = hitText(m, "code").takeIf { it != null && it != ref }
                KrmPickerItem(id, label, secondary)
            } else {
                KrmPickerItem(
                    id,
                    hitText(m, lookup.label) ?: "Client #$id",
                    hitText(m, "city") ?: hitText(m, "email"),
                )
            }
        }
    }

    private fun hitText(m: Map<*, *>, k: String): String? =
        ServerFormValues.text(m[k])?.takeIf { it.isNotBlank() }

    /**
     * Recherche type ahead. Une requête plus courte que le minimum du lookup
     * renvoie une liste vide sans appel serveur.
     */
    suspend fun search(
        session: SessionStore.Session, schema: ServerFormSchema?, key: String, q: String,
    ): List<KrmPickerItem<Long>> {
        val lookup = lookup(schema, key)
        val term = q.trim()
        // The term is trimmed first, so a query of only spaces counts as empty. With the default
        // affaire minimum of 0, an empty query still calls the server. The customer default of 1
        // returns nothing until a character is typed.
        if (term.length < lookup.minChars) return emptyList()
        val type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        val data: Map<String, Any?> = ApiClient.call(
            session, type, "GET", "api/v1/mobile/${lookup.path.trimStart('/')}",
            mapOf(lookup.query to term), null,
        )
        return hits(data, key, lookup)
    }

    /** Ajoute les liens saisis au body seulement si le schéma les autorise. */
    fun addTo(
        fields: MutableMap<String, String>, schema: ServerFormSchema?,
        affaireId: Long?, customerId: Long?,
    ) {
        // A null id leaves the key out of the body. It does not send an empty value, so an
        // existing link is not cleared here.
        if (affaireId != null && shown(schema, AFFAIRE) && editable(schema, AFFAIRE))
            fields[AFFAIRE] = affaireId.toString()
        if (customerId != null && shown(schema, CUSTOMER) && editable(schema, CUSTOMER))
            fields[CUSTOMER] = customerId.toString()
    }

    /** Renvoie l'id seulement si le schéma autorise son envoi. */
    fun sent(schema: ServerFormSchema?, key: String, id: Long?): Long? =
        id?.takeIf { shown(schema, key) && editable(schema, key) }

    /** Résumé lisible des liens, ou null si aucun. */
    fun summary(affaire: ExpenseAffaireRef?, customer: ExpenseCustomerRef?): String? {
        // A reference with neither id nor name is treated as no link.
        val parts = listOfNotNull(
            affaire?.takeIf { it.id != null || it.name != null }?.let { "Affaire : ${it.label}" },
            customer?.takeIf { it.id != null || it.name != null }?.let { "Client : ${it.label}" },
        )
        // With no parts the join is "", which becomes null.
        return parts.joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /** Réf. effective d'une ligne (liaison ligne, sinon héritage note). */
    fun lineAffaire(line: ExpenseLine, note: ExpenseDetail?): ExpenseAffaireRef? =
        line.effectiveAffaire ?: line.affaire ?: note?.affaire

    /**
     * Same precedence as lineAffaire: the effective line value, then the line value, then the
     * note's.
     */
    fun lineCustomer(line: ExpenseLine, note: ExpenseDetail?): ExpenseCustomerRef? =
        line.effectiveCustomer ?: line.customer ?: note?.customer

    /** Erreurs champ-par-champ du serveur sous les pickers (champs liens seulement). */
    fun fieldErrors(e: Throwable): Map<String, String> =
        (e as? ApiException)?.fieldErrors.orEmpty().filterKeys { it in KEYS }
}

/**
 * Section « Rattachement » : Affaire + Client, cachés s'ils n'apparaissent pas dans la forme serveur,
 * avec une indication tant qu'un rattachement est requis à la soumission.
 */
@Composable
fun ExpenseLinkFields(
    schema: ServerFormSchema?,
    affaire: Pair<Long, String>?,
    customer: Pair<Long, String>?,
    onAffaire: (Pair<Long, String>?) -> Unit,
    onCustomer: (Pair<Long, String>?) -> Unit,
    /** Erreur par champ, indexée par la clé du champ. */
    errorOf: (String) -> String? = { null },
    /** Valeur héritée de la note, affichée si non nulle : la ligne la reprend si le champ reste vide. */
    inherited: String? = null,
    showSubmitHint: Boolean = true,
) {
    // Returning here hides the whole section, header included, when the schema shows neither
    // field.
    if (!ExpenseLinks.anyShown(schema)) return

    val api = LocalAuthStore.current
    // Key of the field whose picker sheet is open; null means no sheet.
    var picking by remember { mutableStateOf<String?>(null) }

    Text(
        "RATTACHEMENT",
        color = KrmTheme.Gray.textMuted,
        style = KrmTheme.labelFont,
    )

    for (key in ExpenseLinks.KEYS) {
        if (!ExpenseLinks.shown(schema, key)) continue
        // Any shown key other than "affaire_id" is treated as the customer field.
        val value = if (key == "affaire_id") affaire else customer
        KrmPickerRow(
            label = ExpenseLinks.label(schema, key) +
                if (ExpenseLinks.requiredOnSubmit(schema, key)) " *" else "",
            value = value?.second,
            placeholder = "Aucun",
            enabled = ExpenseLinks.editable(schema, key),
            onClick = { picking = key },
        )
        FieldErrorText(errorOf(key))
        // The submit hint is skipped when showSubmitHint is false or the field already has an
        // error, so at most one message follows a row.
        if (showSubmitHint) {
            ExpenseLinks.submitHint(schema, key)?.let { hint ->
                // L'indication n'est affichée qu'en l'absence d'erreur sur le champ.
                if (errorOf(key) == null) {
                    Text(hint, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                }
            }
        }
    }
    if (inherited != null) {
        Text(
            "Si laissé vide, la ligne reprend celui de la note — $inherited",
            color = KrmTheme.Gray.textMuted,
            style = KrmTheme.captionFont,
        )
    }

    // The sheet is shown only while picking holds a field key, and onDismiss resets it to null.
    // The session is read when the sheet is composed, and without one every search yields an empty
    // list.
    picking?.let { key ->
        val session = api.session
        val isAffaire = key == "affaire_id"
        ProjSearchSheet(
            title = if (isAffaire) "Affaire" else "Client",
            placeholder = if (isAffaire) "Rechercher une affaire…" else "Rechercher un client…",
            onDismiss = { picking = null },
            search = { query ->
                if (session == null) emptyList() else ExpenseLinks.search(session, schema, key, query)
            },
            noneLabel = if (isAffaire) "Aucune affaire" else "Aucun client",
            onNone = { if (isAffaire) onAffaire(null) else onCustomer(null) },
            onPick = { id, name ->
                if (isAffaire) onAffaire(id to name) else onCustomer(id to name)
            },
        )
    }
}
