package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.ui.forms.ServerFormLookup
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues

/**
 * Formulaire « Nouveau contrat » de maintenance piloté par le gabarit serveur
 * `forms.schema.maintenance_contract`, avec un repli local quand le schéma est
 * absent. Fonctions pures, sans Compose ni réseau.
 */
object MaintContractServedForm {
    const val CAPABILITY = "forms.schema.maintenance_contract"
    const val DENIED = "Votre compte ne permet pas de cr\u00e9er un contrat de maintenance."
    const val FORM = "maintenance_contract"
    const val MODE = "create"

    /** Clés du gabarit servi utilisées par ce formulaire. */
    val KEYS: Set<String> = setOf(
        "customer_id", "name", "reference", "customer_site", "description",
        "frequency", "start_date", "end_date", "contract_price_ht",
    )

    /** Format jour strict attendu pour les dates de contrat. */
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /** Libellé servi avec sa marque d'obligation, sinon le libellé local. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        if (schema != null && schema.has(key)) schema.labelWithMark(key, fallback.removeSuffix(" *")) else fallback

    /** Options servies de la périodicité (repli sur la liste statique). */
    fun frequencies(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("frequency", MAINT_FREQUENCIES) ?: MAINT_FREQUENCIES

    /** Valeur par défaut servie de la périodicité (« annual » si absente). */
    fun defaultFrequency(schema: ServerFormSchema?): String =
        schema?.default("frequency") ?: "annual"

    /**
     * A missing schema leaves every field editable, so payload() then sends all keys.
     */
    fun editable(schema: ServerFormSchema?, key: String): Boolean = schema?.isEditable(key) ?: true

    /** Soumission autorisée par le schéma servi (toujours vrai sans schéma). */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /** Ajuste la nouvelle saisie selon le schéma servi (telle quelle sans schéma). */
    fun clip(schema: ServerFormSchema?, key: String, old: String, new: String): String =
        schema?.clip(key, old, new) ?: new

    /** Lookup client servi, seulement s'il est autorisé. */
    fun customerLookup(schema: ServerFormSchema?): ServerFormLookup? =
        schema?.field("customer_id")?.lookup?.takeIf { it.allowed }

    /** Saisie courante de l'écran. */
    data class Input(
        val customerId: Long? = null,
        val name: String = "",
        val reference: String = "",
        val site: String = "",
        val description: String = "",
        val frequency: String = "annual",
        val start: String = "",
        val end: String = "",
        val price: String = "",
    )

    /** Valeurs courantes indexées par clé servie. */
    fun watched(i: Input): Map<String, Any?> = linkedMapOf(
        "customer_id" to i.customerId?.toString(),
        "name" to i.name,
        "reference" to i.reference,
        "customer_site" to i.site,
        "description" to i.description,
        "frequency" to i.frequency,
        "start_date" to i.start,
        "end_date" to i.end,
        "contract_price_ht" to i.price,
    )

    /** Validation locale ; vide = soumettable. */
    fun problems(schema: ServerFormSchema?, i: Input): Map<String, String> {
        /**
         * Insertion order keeps the customer error first, ahead of any other message.
         */
        val out = LinkedHashMap<String, String>()
        // Le client n'est exigé que sans schéma ou si le schéma le marque obligatoire.
        if (i.customerId == null && (schema == null || schema.isRequired("customer_id"))) {
            out["customer_id"] = labelOr(schema, "customer_id", "Client") + " : champ obligatoire."
        }
        if (schema == null) {
            // Repli statique (schéma absent) : vérifications locales.
            if (i.name.isBlank()) out["name"] = "Nom du contrat : champ obligatoire."
            // Dates are optional here: a blank value is skipped, and surrounding spaces are
            // trimmed before the match, so " 2026-10-01 " passes while "2026-1-1" does not.
            if (i.start.isNotBlank() && !DAY.matches(i.start.trim())) {
                out["start_date"] = "Format attendu : 2026-10-01"
            }
            if (i.end.isNotBlank() && !DAY.matches(i.end.trim())) {
                out["end_date"] = "Format attendu : 2027-09-30"
            }
            // Without a schema, the served validator is never reached.
            return out
        }
        // Schéma servi : validateur servi sur les seules clés servies, hors `customer_id`.
        val servedValues = watched(i).filterKeys { it != "customer_id" && schema.has(it) }
        /**
         * putIfAbsent keeps the local customer message if the served validator also reports that
         * key.
         */
        schema.validate(servedValues).forEach { (k, m) -> out.putIfAbsent(k, m) }
        return out
    }

    private fun labelOr(schema: ServerFormSchema?, k: String, fb: String): String = schema?.label(k, fb) ?: fb

    /**
     * Corps de création : `customer_id`, `name` et `frequency` toujours, les textes
     * non vides trimés, le prix s'il est numérique. Avec un schéma, seules les clés
     * éditables sont envoyées.
     */
    fun payload(schema: ServerFormSchema?, i: Input): Map<String, Any?> {
        val f = LinkedHashMap<String, Any?>()
        // customer_id, name and frequency are set even when null or empty.
        f["customer_id"] = i.customerId
        f["name"] = i.name.trim()
        f["frequency"] = i.frequency
        listOf(
            "reference" to i.reference,
            "customer_site" to i.site,
            "description" to i.description,
        ).forEach { (key, value) ->
            if (value.isNotBlank()) f[key] = value.trim()
        }
        if (i.start.isNotBlank()) f["start_date"] = i.start.trim()
        if (i.end.isNotBlank()) f["end_date"] = i.end.trim()
        // The price is sent only when ServerFormValues.number returns a value; otherwise the key
        // is left out.
        ServerFormValues.number(i.price)?.let { f["contract_price_ht"] = it }
        // With a schema, a non-editable key is dropped even if it is one of the always-set keys
        // above.
        return if (schema == null) f else f.filterKeys { editable(schema, it) }
    }
}
