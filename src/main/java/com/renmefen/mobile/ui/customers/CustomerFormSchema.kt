package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiClient
import com.squareup.moshi.Types

/** Valeurs initiales du formulaire à partir d'un client existant (modification). */
fun CustomerDetail.formValues(): Map<String, String?> = mapOf(
    "type" to type,
    "status" to status,
    "civility" to civility,
    "company_name" to (companyName ?: if (CustomerFormRules.needsCompanyName(type)) name else null),
    "first_name" to firstName,
    "last_name" to lastName,
    "email" to email,
    "phone" to phone,
    "mobile" to mobile,
    "website" to website,
    "siret" to siret,
    "vat_number" to vatNumber,
    "public_service_code" to publicServiceCode,
    "public_engagement_number" to publicEngagementNumber,
)

/**
 * Schéma de formulaire client fourni par le serveur (types, options, formats,
 * clés optionnelles).
 *
 * Parse manuel via Moshi en `Map<String, Any?>`, valeurs normalisées en strings.
 */
data class CustomerFormSchema(
    /** `create` | `edit` | null si inconnu. */
    val mode: String? = null,
    val partial: Boolean = false,
    val canSubmit: Boolean = true,
    /** L'email devient requis selon les réglages. */
    val emailRequired: Boolean = false,
    /** Génération automatique du code client. */
    val autoCode: Boolean? = null,
    val fields: List<CustomerFormField> = emptyList(),
    val version: String? = null,
) {
    /**
     * With duplicate keys, associateBy keeps the last field.
     */
    private val byKey: Map<String, CustomerFormField> =
        fields.associateBy { it.key }

    fun field(key: String): CustomerFormField? = byKey[key]

    /**
     * Obligatoire :
     *  - `email` : requis si le réglage serveur `email_required` est actif ;
     *  - champ dont le flag `required` est vrai ;
     *  - champ `required_when` portant sur `type`, si le type courant est dans
     *    la liste `in` ;
     *  - sinon false.
     */
    fun isRequired(key: String, type: String?): Boolean {
        val f = byKey[key]
        // Checked before the field lookup, so email is required even when the schema has no
        // `email` field.
        if (key == "email" && emailRequired) return true
        if (f == null) return false
        if (f.required) return true
        // Only conditions on `type` are evaluated. Any other `required_when` field makes the key
        // optional.
        if (f.requiredWhenField == "type") {
            return type != null && type in f.requiredWhenIn
        }
        return false
    }

    /** `editable` serveur, par défaut éditable. */
    fun isEditable(key: String): Boolean = byKey[key]?.editable ?: true

    /** Options serveur, sinon le fallback par défaut. */
    fun options(key: String, fallback: List<Pair<String, String>>): List<Pair<String, String>> {
        val f = byKey[key] ?: return fallback
        val opts = f.options
        // A null or empty server list both mean "use the fallback".
        if (opts.isNullOrEmpty()) return fallback
        return opts.map { it.value to it.label }
    }

    /** Libellé serveur (`label`), sinon `fallback`. */
    fun label(key: String, fallback: String): String {
        val f = byKey[key]
        val l = f?.label
        // A blank server label counts as absent.
        return if (!l.isNullOrBlank()) l else fallback
    }

    /**
     * Libellé suivi de " *" si le champ est requis pour ce schéma.
     */
    fun labelWithMark(key: String, fallback: String, type: String?): String {
        val base = label(key, fallback)
        return if (isRequired(key, type)) "$base *" else base
    }

    fun maxLength(key: String): Int? = byKey[key]?.maxLength

    /** Valeur par défaut SERVEUR d'un champ (null/blank = pas de défaut). */
    fun default(key: String): String? = byKey[key]?.`default`?.takeIf { it.isNotBlank() }

    /**
     * `max_length` = limite dure : une saisie qui s'allonge au-delà est tronquée,
     * ou l'ancienne valeur est conservée si elle atteint déjà la limite.
     */
    fun clip(key: String, old: String, new: String): String {
        val max = maxLength(key) ?: return new
        // Truncation only applies when the input grows past the limit. With max 5, old "abc" and
        // new "abcdefg" give "abcde". If old is already 5 long, old is kept, so a paste into a
        // full field is rejected. Shrinking an over-long value passes through unchanged.
        return if (new.length > max && new.length > old.length) {
            if (old.length >= max) old else new.take(max)
        } else new
    }

    /**
     * Validation client-side portant UNIQUEMENT sur les clés présentes dans
     * `values` (les blocs correspondant aux clés optionnelles absentes ne sont
     * donc jamais évalués). `original` = valeurs initiales du form : une valeur
     * inchangée (après normalisation) n'est pas re-testée contre le format ou
     * le pattern.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    fun validate(
        values: Map<String, String>,
        original: Map<String, String>? = null,
    ): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        // A blank or missing type becomes null, and then no `required_when` rule can apply.
        val type = values["type"]?.trim()?.takeIf { it.isNotBlank() }
        for ((key, raw) in values) {
            val f = byKey[key]
            // Champ non éditable : jamais re-validé.
            if (f?.editable == false) continue
            val v = raw.trim()
            // A blank label is used as is here, unlike label(), which falls back.
            val name = f?.label ?: key
            if (v.isEmpty()) {
                if (isRequired(key, type)) errors[key] = "$name : champ obligatoire."
                continue
            }
            if (f != null) {
                val max = f.maxLength
                if (max != null && v.length > max) {
                    errors[key] = "$name : $max caractères maximum."
                    continue
                }
                val opts = f.options
                // Only strict selects are checked. An empty options list rejects every non-empty
                // value.
                if (opts != null && f.optionsStrict && f.type == "select" && opts.none { o -> o.value == v }) {
                    errors[key] = "$name : valeur non proposée."
                    continue
                }
                // Valeur inchangée par rapport à l'original : pas de contrôle de format.
                val unchanged = original != null &&
                    FrenchBusinessIds.normalizeFor(f, v) ==
                    FrenchBusinessIds.normalizeFor(f, original[key]?.trim().orEmpty())
                if (!unchanged) {
                    val msg = when (f.format) {
                        "siren" -> if (!FrenchBusinessIds.isValidSiren(FrenchBusinessIds.digits(v)))
                            "$name invalide (9 chiffres, clé de contrôle)."
                        else null
                        "siret" -> {
                            val d = FrenchBusinessIds.digits(v)
                            // The SIREN prefix check only runs when the sibling `siren` value
                            // yields exactly 9 digits.
                            val siren = values["siren"]?.let(FrenchBusinessIds::digits)
                                ?.takeIf { it.length == 9 }
                            when {
                                !FrenchBusinessIds.isValidSiret(d) ->
                                    "$name invalide (14 chiffres, clé de contrôle)."
                                siren != null && !d.startsWith(siren) ->
                                    "$name : doit commencer par le SIREN."
                                else -> null
                            }
                        }
                        "vat" -> if (!FrenchBusinessIds.isValidVat(FrenchBusinessIds.vat(v)))
                            "$name invalide.${f.formatRules?.hint?.let { " $it." } ?: ""}"
                        else null
                        "email" -> if (!EMAIL.matches(v)) "$name : adresse e-mail invalide." else null
                        else -> f.pattern?.let { p ->
                            runCatching { Regex(p) }.getOrNull()?.let { rx ->
                                if (!rx.containsMatchIn(v)) "$name : format invalide." else null
                            }
                        }
                    }
                    // At most one error per key, because each earlier error `continue`s past the
                    // later checks.
                    if (msg != null) errors[key] = msg
                }
            }
        }
        return errors
    }

    companion object {
        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

        /**
         * Moshi gives JSON numbers as Double, so 12.0 becomes "12" and 1.5 stays "1.5".
         */
        private fun str(v: Any?): String? = when (v) {
            null -> null
            is String -> v
            is Number -> if (v.toDouble() % 1.0 == 0.0) v.toLong().toString() else v.toString()
            is Boolean -> v.toString()
            else -> null
        }

        /**
         * Only "1" and "true" count as true strings, so "TRUE" or "yes" give false. Numbers are
         * truncated first, so 0.5 gives false.
         */
        private fun bool(v: Any?, def: Boolean): Boolean = when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v == "true"
            else -> def
        }

        /**
         * 50.0 becomes 50, but the string "50.0" gives null.
         */
        private fun int(v: Any?): Int? = when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

        @Suppress("UNCHECKED_CAST")
        private fun map(v: Any?): Map<String, Any?>? = v as? Map<String, Any?>

        /** Parse du `data` (map) d'un schéma, déjà désenveloppé. */
        fun fromData(data: Map<String, Any?>): CustomerFormSchema {
            val settings = map(data["settings"])
            // Entries that are not maps, or that have a blank or missing key, are dropped.
            val fields = (data["fields"] as? List<*>).orEmpty().mapNotNull { raw ->
                val m = map(raw) ?: return@mapNotNull null
                val key = str(m["key"])?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                CustomerFormField(
                    key = key,
                    label = str(m["label"]),
                    section = str(m["section"]),
                    type = str(m["type"]),
                    required = bool(m["required"], false),
                    requiredWhenField = str(map(m["required_when"])?.get("field")),
                    requiredWhenIn = (map(m["required_when"])?.get("in") as? List<*>)
                        .orEmpty().mapNotNull { str(it) },
                    nullable = bool(m["nullable"], true),
                    maxLength = int(m["max_length"]),
                    format = str(m["format"]),
                    pattern = str(m["pattern"]),
                    formatRules = map(m["format_rules"])?.let { fr ->
                        CustomerFormRulesDto(
                            pattern = str(fr["pattern"]),
                            checksum = str(fr["checksum"]),
                            normalize = str(fr["normalize"]),
                            hint = str(fr["hint"]),
                        )
                    },
                    options = (m["options"] as? List<*>)?.mapNotNull { o ->
                        val om = map(o) ?: return@mapNotNull null
                        // Options without a usable value are dropped. The label falls back to the
                        // value, and `parent_id` wins over `group_id`.
                        val value = str(om["value"]) ?: return@mapNotNull null
                        CustomerFormOption(
                            value = value,
                            label = str(om["label"]) ?: value,
                            parentId = str(om["parent_id"]) ?: str(om["group_id"]),
                        )
                    },
                    optionsStrict = bool(m["options_strict"], false),
                    `default` = str(m["default"]),
                    editable = bool(m["editable"], true),
                    lockedReason = str(m["locked_reason"]),
                )
            }
            return CustomerFormSchema(
                mode = str(data["mode"]),
                partial = bool(data["partial"], false),
                canSubmit = bool(map(data["can"])?.get("submit"), true),
                emailRequired = bool(settings?.get("email_required"), false),
                autoCode = settings?.get("auto_code")?.let { bool(it, false) },
                fields = fields,
                version = str(data["version"]),
            )
        }

        /**
         * Parse tolérant d'un raw JSON de réponse `{data: ...}`. Null si le
         * parse échoue ou donne null ; accepte un payload nu (sans enveloppe).
         * NE LÈVE PAS.
         */
        fun fromJson(json: String): CustomerFormSchema? = runCatching {
            // Malformed JSON and adapter exceptions are caught by runCatching and turn into null.
            val type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
            val root = ApiClient.moshi.adapter<Map<String, Any?>>(type).fromJson(json)
                ?: return@runCatching null
            // A `data` that is missing or not an object makes the root itself be parsed as the
            // schema.
            fromData(map(root["data"]) ?: root)
        }.getOrNull()
    }
}
