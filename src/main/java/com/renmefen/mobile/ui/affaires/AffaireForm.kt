package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.forms.ServerFormLookup
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.squareup.moshi.Types
import java.util.Locale

/**
 * Formulaire « affaire » piloté par le schéma server-driven `forms.schema.affaire` :
 * corps d'envoi, validation client, options énumérées et recherche relationnelle.
 */
object AffaireForm {
    /** Capacité qui sert le schéma du formulaire. */
    const val CAPABILITY = "forms.schema.affaire"

    /** Nom du formulaire côté serveur. */
    const val FORM = "affaire"

    /** Champs dont la valeur est envoyée en nombre. */
    val NUMERIC: Set<String> = setOf("budget", "surface_m2", "contract_amount")

    /** Champs identifiants envoyés en entier. */
    val IDS: Set<String> = setOf("customer_id", "manager_id", "category_id")

    /** Libellés de repli (clé → libellé), utilisés quand le schéma n'en fournit pas. */
    val FALLBACK_LABELS: Map<String, String> = mapOf(
        "name" to "Nom",
        "budget" to "Budget (\u20ac HT)",
        "surface_m2" to "Surface (m\u00b2)",
        "contract_amount" to "Montant du march\u00e9",
        "currency" to "Devise",
        "start_date" to "D\u00e9but",
        "end_date" to "Fin pr\u00e9vue",
    )

    // MARK: - Payload

    /** Valeur numérique, ou null si non interprétable. */
    internal fun parseNum(s: String): Double? = ServerFormValues.number(s)

    /** Convertit une valeur saisie vers son type d'envoi (nombre, id entier, devise en majuscules). */
    private fun convert(key: String, v: String): Any? = when {
        key in NUMERIC -> parseNum(v)
        // A non-integer id becomes null, so payload omits the field rather than sending it.
        key in IDS -> v.toLongOrNull()
        // Locale.ROOT keeps the uppercasing independent of the device language.
        key == "currency" -> v.uppercase(Locale.ROOT)
        else -> v
    }

    /**
     * Corps d'envoi : en modification, ne renvoie que ce qui change ou est nouveau.
     * [original] = valeurs d'origine, null en création. [editable] filtre les champs envoyables.
     */
    fun payload(
        values: Map<String, String>,
        original: Map<String, String>?,
        editable: (String) -> Boolean = { true },
    ): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        for ((key, raw) in values) {
            if (!editable(key)) continue
            val v = raw?.trim() ?: ""
            if (original == null) {
                // In creation, empty fields are never sent, and values that convert to null (an
                // unparsable number or id) are dropped.
                if (v.isNotEmpty()) convert(key, v)?.let { out[key] = it }
                continue
            }
            // A key known in the original that is now empty is sent as "" so the server clears it.
            val known = key in original
            // Clé absente de l'origine et vide : rien à envoyer.
            if (!known && v.isEmpty()) continue
            // Inchangé (espaces ignorés, égalité numérique pour les montants) → on omet.
            if (known) {
                val s = original[key]?.trim() ?: ""
                if (same(key, v, s)) continue
            }
            // Champ modifié ou vidé (vidé → "").
            // Non convertible (id non numérique…) : omis, pas propagé "".
            out[key] = if (v.isNotEmpty()) (convert(key, v) ?: continue) else ""
        }
        return out
    }

    /** Égalité tolérante : numérique pour les montants, texte sinon. */
    fun same(key: String, a: String, b: String): Boolean {
        // If either side is empty, the text comparison applies, so clearing an amount counts as a
        // change.
        if (key in NUMERIC && a.isNotEmpty() && b.isNotEmpty()) {
            val x = parseNum(a)
            val y = parseNum(b)
            // Amounts compare by value, so "1500" and "1500.00" count as unchanged and are not
            // resent.
            if (x != null && y != null) return y == x
        }
        return a == b
    }

    // MARK: - Validation client

    /**
     * Validation légère : numériques parsables, devise en lettres de la longueur attendue,
     * fin après début, puis contraintes génériques du schéma.
     */
    fun check(
        schema: ServerFormSchema?,
        values: Map<String, String>,
        original: Map<String, String>?,
    ): Map<String, String> {
        // Insertion order is preserved: numbers, then currency, then dates, then schema errors.
        val errors = linkedMapOf<String, String>()
        // Nombres.
        for (k in NUMERIC) {
            val s = values[k]?.trim() ?: ""
            // Fields missing from values are not checked at all.
            if (k in values && s.isNotEmpty() && parseNum(s) == null) {
                errors[k] = "${label(schema, k)} : nombre attendu."
            }
        }
        // Devise : longueur du schéma (3 par défaut), lettres uniquement.
        values["currency"]?.trim()?.let { c ->
            if (c.isNotEmpty()) {
                val max = schema?.maxLength("currency") ?: 3
                // The length must equal the limit exactly: with the default 3, "EUR" passes but
                // "EU" and "EU1" fail.
                if (c.length != max || !c.all { it.isLetter() }) {
                    errors["currency"] = "${label(schema, "currency")} : $max lettres (ex. EUR)."
                }
            }
        }
        // Dates : fin ≥ début si les deux sont saisies.
        val start = (values["start_date"] ?: "").trim()
        val end = (values["end_date"] ?: "").trim()
        // Dates are compared as text, so the order is only right for zero-padded year-month-day
        // strings of the same format.
        if (start.isNotEmpty() && end.isNotEmpty() && end < start) {
            errors["end_date"] =
                "${label(schema, "end_date")} : doit suivre « ${label(schema, "start_date")} »."
        }
        // Contraintes génériques du schéma, hors ids, devise et champs déjà en erreur.
        if (schema != null) {
            // Ids and currency are left out of the schema check, as are fields that already have
            // an error, so each field keeps at most one message.
            val s = schema.validate(
                values.filterKeys { it !in IDS && it != "currency" && !errors.containsKey(it) },
                original,
            )
            // putIfAbsent keeps the client-side message when the schema reports the same key.
            for ((k, v) in s) errors.putIfAbsent(k, v)
        }
        return errors
    }

    private fun label(schema: ServerFormSchema?, k: String): String =
        schema?.label(k, FALLBACK_LABELS[k] ?: k) ?: (FALLBACK_LABELS[k] ?: k)

    // MARK: - Options

    /** Options du champ `priority` servies par le schéma, sinon [fallback]. */
    fun priorities(schema: ServerFormSchema?, fallback: List<Pair<String, String>>): List<Pair<String, String>> =
        schema?.options("priority", fallback) ?: fallback

    fun statuses(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("status", emptyList()) ?: emptyList()

    // MARK: - Recherche relationnelle (autocomplete)

    /**
     * Lit `items` de la réponse et garde les entrées dont la valeur est un id numérique,
     * avec libellé et ville s'ils sont renseignés.
     */
    fun lookupHits(data: Map<String, Any?>, lookup: ServerFormLookup): List<DocCustomerHit> {
        val items = (data["items"] as? List<*>) ?: emptyList<Any?>()
        return items.mapNotNull { raw ->
            val m = raw as? Map<*, *> ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            val map = m as Map<String, Any?>
            val valueText = ServerFormValues.text(map[lookup.value]) ?: return@mapNotNull null
            // Entries whose value text is not a whole integer are skipped.
            val id = valueText.toLongOrNull() ?: return@mapNotNull null
            val name = ServerFormValues.text(map[lookup.label])?.takeIf { it.isNotBlank() }
            val city = ServerFormValues.text(map["city"])?.takeIf { it.isNotBlank() }
            DocCustomerHit(id = id, name = name, city = city)
        }
    }

    suspend fun searchLookup(session: SessionStore.Session, lookup: ServerFormLookup, q: String): List<DocCustomerHit> {
        val type = Types.newParameterizedType(
            Map::class.java, String::class.java, Any::class.java,
        )
        // The leading slash is trimmed so the lookup path appends under the mobile prefix without
        // a double slash.
        val data = ApiClient.call<Map<String, Any?>>(
            session, type, "GET", "api/v1/mobile/" + lookup.path.trimStart('/'), mapOf(lookup.query to q), null,
        )
        return lookupHits(data, lookup)
    }
}
