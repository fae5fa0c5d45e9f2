/*
 * Turns a backend form contract into an immutable schema, answers per-key questions for the UI,
 * and checks entered values against the same rules. fromJson decodes the text with ApiClient's
 * shared Moshi instance and passes the resulting map to fromData, which builds each field with the
 * private companion parser; nested `fields` are parsed recursively. Per-key queries resolve
 * through the byKey index, and a dotted key reaches one level of sub-fields. validate walks the
 * submitted values, runs checkField on each known editable key and, for `rows` fields, on each
 * row's sub-fields. It returns at most one message per key.
 */
package com.renmefen.mobile.ui.forms

import com.renmefen.mobile.data.ApiClient
import com.squareup.moshi.Types
import java.time.LocalDate

/**
 * Moteur d'interprétation du contrat de formulaire servi par le backend.
 * Le client Android ne hardcode plus aucune de ces décisions :
 *
 * - visibilité : seuls les champs présents dans `fields` existent ;
 * - obligation : `required` statique ou `required_when` conditionnel ;
 * - verrouillage clé par clé : `editable: false` + `locked_reason` ;
 * - options : `options` (objets enrichis value/label/<attr>) ;
 * - bornes : `max_length` (troncature live côté client), bornes
 *   numériques, nombre d'éléments, taille de fichier, format,
 *   pattern + hint ;
 * - structure des tableaux : `fields` imbriqués (type `rows`) ;
 * - réglages globaux : bloc `settings` ;
 * - version opaque (chaîne).
 *
 * [validate] applique les mêmes règles localement, et [clip] tronque
 * à la frappe dès qu'un max_length est connu.
 */
data class ServerFormSchema(
    val form: String? = null,
    val mode: String? = null,
    val partial: Boolean = false,
    val canSubmit: Boolean = true,
    val settings: Map<String, Any?> = emptyMap(),
    val fields: List<ServerFormField> = emptyList(),
    val version: String? = null
) {
    /**
     * Built once from top-level fields only, so sub-fields are reachable only through field(). If
     * two fields share a key, associateBy keeps the last one.
     */
    private val byKey: Map<String, ServerFormField> = fields.associateBy { it.key }

    /** Clé simple ou « parent.enfant » pour un sous-champ. */
    fun field(key: String): ServerFormField? {
        // The key is split at its first dot: "lines.qty" gives parent "lines" and child "qty",
        // while "a.b.c" looks for a child whose key is literally "b.c".
        val i = key.indexOf('.')
        if (i < 0) return byKey[key]
        val parent = byKey[key.substring(0, i)] ?: return null
        return parent.fields?.firstOrNull { it.key == key.substring(i + 1) }
    }

    fun has(key: String): Boolean = field(key) != null

    /**
     * A static `required` wins. Otherwise the field is required only while the sibling named by
     * required_when.field has a text value listed in requiredWhenIn. With empty siblings, only
     * static requirement counts.
     */
    fun isRequired(key: String, siblings: Map<String, Any?> = emptyMap()): Boolean {
        val f = field(key) ?: return false
        if (f.required) return true
        val dep = f.requiredWhenField ?: return false
        return ServerFormValues.text(siblings[dep]).let { it != null && it in f.requiredWhenIn }
    }

    /**
     * Unknown keys count as editable; only an explicit editable=false from the contract locks a
     * field.
     */
    fun isEditable(key: String): Boolean = field(key)?.editable != false

    /**
     * A blank server label also falls back.
     */
    fun label(key: String, fallback: String): String =
        field(key)?.label?.takeIf { it.isNotBlank() } ?: fallback

    /** Libellé avec marqueur « * » si obligatoire (statique ou conditionnel courant). */
    fun labelWithMark(key: String, fallback: String, siblings: Map<String, Any?> = emptyMap()): String =
        label(key, fallback) + if (isRequired(key, siblings)) " *" else ""

    /**
     * Non-empty server options replace the fallback entirely and keep the server order. Extra
     * option attributes are dropped from the pairs.
     */
    fun options(key: String, fallback: List<Pair<String, String>>): List<Pair<String, String>> {
        val opts = field(key)?.options
        return if (opts.isNullOrEmpty()) fallback else opts.map { it.value to it.label }
    }

    /**
     * A blank server default is treated as no default.
     */
    fun default(key: String): String? = field(key)?.default?.takeIf { it.isNotBlank() }

    fun maxLength(key: String): Int? = field(key)?.maxLength

    /** Plafond dépendant de la valeur d'un autre champ (max_by_option). */
    fun maxByOption(key: String, siblings: Map<String, Any?>): Double? {
        // Gives null when the field, the dependency or its value is missing, or the value has no
        // entry. Example: max_by_option {field: "kind", values: {"car": 500}} with siblings kind =
        // "car" gives 500.0.
        val f = field(key) ?: return null
        val dep = f.maxByOptionField ?: return null
        val dval = ServerFormValues.text(siblings[dep]) ?: return null
        return f.maxByOptionValues[dval]
    }

    fun setting(key: String): Any? = settings[key]
    fun settingString(key: String): String? = ServerFormValues.text(settings[key])
    /**
     * An absent key gives null. A present value is converted by ServerFormValues.bool with false
     * as the default.
     */
    fun settingBool(key: String): Boolean? = settings[key]?.let { ServerFormValues.bool(it, false) }

    /**
     * Null when the field or its lookup block is absent.
     */
    fun lookupAllowed(key: String): Boolean? = field(key)?.lookup?.allowed

    /**
     * Troncature à la frappe pilotée par max_length.
     * Si l'ancienne valeur dépasse déjà le max_length, on la laisse
     * intacte plutôt que d'accepter une saisie plus longue : la frappe
     * ne peut pas allonger une valeur hors-bornes.
     */
    fun clip(key: String, old: String, new: String): String {
        // Example with max 5: old "abc", new "abcdefg" gives "abcde". Deletions and equal-length
        // edits always pass through. With old "abcdef" already at 6, typing to 7 returns old.
        val max = maxLength(key) ?: return new
        if (new.length <= max || new.length <= old.length) return new
        if (old.length >= max) return old // déjà hors-bornes : on n'y touche pas
        return new.take(max)
    }

    /**
     * Validation locale depuis le contrat. Format de sortie :
     * "{Libellé} : {raison}." ; pour une sous-ligne de tableau, préfixe
     * "Ligne {n} — " et clé "{clé}.{index}.{sous-clé}". Retourne un
     * message par champ invalide (première erreur rencontrée). Les
     * champs non éditables ne sont pas validés ; en mode partiel, les
     * champs inchangés par rapport à `original` non plus.
     */
    fun validate(values: Map<String, Any?>, original: Map<String, Any?>? = null): Map<String, String> {
        // A LinkedHashMap keeps messages in the iteration order of values, with row messages right
        // after their parent's turn.
        val errors = LinkedHashMap<String, String>()
        values.forEach { (key, raw) ->
            val f = byKey[key] ?: return@forEach
            // Locked fields are skipped even if their submitted value differs from the original.
            if (!f.editable) return@forEach
            // A key counts as unchanged only when original holds it and ServerFormValues.same
            // matches. Without original, every value counts as changed. Outside partial mode,
            // unchanged values are validated anyway.
            val unchanged = original?.containsKey(key) == true &&
                ServerFormValues.same(raw, original[key])
            if (unchanged && partial) return@forEach
            val msg = checkField(f, raw, values, "")
            if (msg != null) errors[key] = msg
            // When a rows field already has its own error (missing rows or count limits), its rows
            // are not inspected.
            if (key in errors) return@forEach
            // Sous-champs de chaque ligne d'un tableau.
            if (f.type == "rows") {
                val rows = ServerFormValues.rows(raw)
                // The index is zero-based in the error key and one-based in the message: the
                // second row's "qty" gives key "lines.1.qty" and prefix "Ligne 2 — ".
                rows.forEachIndexed { i, row ->
                    f.fields.orEmpty().forEach { sub ->
                        if (!sub.editable) return@forEach
                        // A sub-key absent from the row is skipped unless it is required.
                        // Conditional requirement is resolved against that same row, not the
                        // top-level values. A key that is present is checked even when its value
                        // is empty.
                        if (sub.key !in row && !isRequiredIn(sub, row)) return@forEach
                        val rmsg = checkField(sub, row[sub.key], row, "Ligne ${i + 1} — ")
                        if (rmsg != null) errors[key + ".$i." + sub.key] = rmsg
                    }
                }
            }
        }
        return errors
    }

    /**
     * Same rule as isRequired, but it takes the field object directly so it also works for
     * sub-fields. A null dependency value never matches the list.
     */
    private fun isRequiredIn(f: ServerFormField, siblings: Map<String, Any?>): Boolean {
        if (f.required) return true
        val dep = f.requiredWhenField ?: return false
        return ServerFormValues.text(siblings[dep]) in f.requiredWhenIn
    }

    /**
     * Returns the first failing rule's message, or null. Object, boolean and collection types
     * finish inside the `when`. Every other type falls through to the text checks, in this order:
     * emptiness, length, strict select, number bounds, format, pattern, then ordering against
     * another field.
     */
    private fun checkField(f: ServerFormField, raw: Any?, siblings: Map<String, Any?>, prefix: String): String? {
        val name = prefix + (f.label ?: f.key)
        val required = isRequiredIn(f, siblings)
        when (f.type) {
            "object" -> return null
            "list", "tags", "multiselect" -> {
                // An empty list only triggers the required message. Item counts, per-item length
                // and strict option membership are checked afterwards in that order.
                val items = ServerFormValues.list(raw)
                if (items.isEmpty()) return if (required) "$name : champ obligatoire." else null
                val minItems = f.minItems
                if (minItems != null && items.size < minItems) return "$name : au moins $minItems."
                val maxItems = f.maxItems
                if (maxItems != null && items.size > maxItems) return "$name : $maxItems au plus."
                val itemMax = f.itemMaxLength
                if (itemMax != null && items.any { it.length > itemMax })
                    return "$name : $itemMax caractères maximum par valeur."
                val opts = f.options
                if (opts != null && f.optionsStrict && opts.isNotEmpty()
                    && items.any { item -> opts.none { it.value == item } }
                ) return "$name : valeur non proposée."
                return null
            }
            "rows" -> {
                // Example: min_items 3 with 2 rows gives "au moins 3 requis.". With no rows on a
                // field that isn't required, the table passes even when min_items is set. A
                // required empty table without min_items reports "au moins 1 requis.".
                val rows = ServerFormValues.rows(raw)
                val minItems = f.minItems
                if (rows.isEmpty() && required) return "$name : au moins ${minItems ?: 1} requis."
                if (minItems != null && (rows.size in 1 until minItems || (rows.isEmpty() && required)))
                    return "$name : au moins $minItems requis."
                val maxItems = f.maxItems
                if (maxItems != null && rows.size > maxItems)
                    return "$name : $maxItems au plus."
                return null
            }
            "boolean" -> return null
            "file" -> {
                // The size comes from a ByteArray's length or a numeric byte count. Any other
                // value, or a size of zero, counts as no file.
                val size = when (raw) {
                    is ByteArray -> raw.size.toLong()
                    is Number -> raw.toLong()
                    else -> null
                }
                if (size == null || size <= 0L)
                    return if (required) "$name : champ obligatoire." else null
                val maxKb = f.maxKb
                // max_kb is in units of 1024 bytes: max_kb 200 allows up to 204800 bytes.
                if (maxKb != null && size > maxKb * 1024L)
                    return "$name : ${ServerFormValues.sizeLabel(maxKb)} maximum."
                return null
            }
        }
        // The value is stringified and trimmed, and all later checks (length, options, number,
        // format, pattern) see the trimmed text.
        val s = ServerFormValues.text(raw)?.trim().orEmpty()
        if (s.isEmpty()) return if (required) "$name : champ obligatoire." else null
        f.maxLength?.let { m -> if (s.length > m) return "$name : $m caractères maximum." }
        val opts = f.options
        // Strict membership here applies only to `select`; list-like types were checked above
        // against each item.
        if (opts != null && f.optionsStrict && f.type == "select" && opts.isNotEmpty()
            && opts.none { it.value == s }
        ) return "$name : valeur non proposée."
        if (f.type == "number") {
            // An unparsable number fails here. min and max are inclusive bounds.
            val n = ServerFormValues.number(s) ?: return "$name : nombre attendu."
            f.min?.let { if (n < it) return "$name : ${ServerFormValues.fmt(it)} minimum." }
            f.max?.let { if (n > it) return "$name : ${ServerFormValues.fmt(it)} maximum." }
            // `positive` only applies to required fields, so an optional field with 0 passes.
            if (f.positive && required && n <= 0.0) return "$name : doit être supérieur à 0."
            // The same per-option cap as maxByOption, read from the siblings passed in, which are
            // the row for sub-fields.
            val capDep = f.maxByOptionField
            if (capDep != null) {
                val dval = ServerFormValues.text(siblings[capDep])
                val cap = dval?.let { f.maxByOptionValues[it] }
                if (cap != null && n > cap)
                    return "$name : plafond de ${ServerFormValues.fmt(cap)} dépassé."
            }
        }
        // A date needs both the AAAA-MM-JJ shape and a real calendar day: day 30 of February
        // matches DATE but fails LocalDate.parse.
        when (f.format) {
            "email" -> if (!EMAIL.matches(s)) return "$name : adresse e-mail invalide."
            "date" -> if (!DATE.matches(s) || runCatching { LocalDate.parse(s) }.isFailure)
                return "$name : date invalide (AAAA-MM-JJ)."
        }
        // containsMatchIn lets an unanchored pattern match any substring. The value goes through
        // normalizeTime before matching.
        f.pattern?.let { p ->
            // Pattern illisible : la valeur est acceptée.
            val ok = runCatching { Regex(p).containsMatchIn(ServerFormValues.normalizeTime(f, s)) }.getOrDefault(true)
            if (!ok) return "$name : format invalide" + (f.hint?.let { " ($it)." } ?: ".")
        }
        // Values are normalized, then compared as strings, so the order is lexicographic, and
        // equal values fail. An empty dependency value skips the check.
        f.after?.let { depKey ->
            val dRaw = ServerFormValues.text(siblings[depKey])?.trim().orEmpty()
            if (dRaw.isNotEmpty()) {
                val cur = ServerFormValues.normalizeTime(f, s)
                val prev = ServerFormValues.normalizeTime(f, dRaw)
                if (cur <= prev) {
                    // The dependency label is looked up at top level and falls back to the raw
                    // key.
                    val depLabel = field(depKey)?.label ?: depKey
                    return "$name : doit être après « $depLabel »."
                }
            }
        }
        f.onOrAfter?.let { depKey ->
            val dRaw = ServerFormValues.text(siblings[depKey])?.trim().orEmpty()
            if (dRaw.isNotEmpty()) {
                val cur = ServerFormValues.normalizeTime(f, s)
                val prev = ServerFormValues.normalizeTime(f, dRaw)
                // Same string comparison as `after`, but equal values pass.
                if (cur < prev) {
                    val depLabel = field(depKey)?.label ?: depKey
                    return "$name : ne peut pas être avant « $depLabel »."
                }
            }
        }
        return null
    }

    companion object {
        /**
         * EMAIL needs one "@" and at least one dot after it, with no whitespace anywhere. DATE
         * checks shape only.
         */
        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+\$")
        private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}\$")

        /**
         * Any non-map value gives null.
         */
        @Suppress("UNCHECKED_CAST")
        private fun map(v: Any?): Map<String, Any?>? = v as? Map<String, Any?>
        private fun str(v: Any?): String? = ServerFormValues.text(v)
        private fun bool(v: Any?, def: Boolean): Boolean = ServerFormValues.bool(v, def)
        /**
         * Moshi decodes untyped JSON numbers as Double, so 255.0 becomes 255 by truncation. The
         * string "12.5" gives null.
         */
        private fun int(v: Any?): Int? = when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
        private fun dbl(v: Any?): Double? = when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }

        /**
         * Returns null for a non-map entry or a missing or blank key. Defaults: editable and
         * nullable true; required, optionsStrict, positive and multiple false. A non-positive
         * max_length, max_items, max_kb or max_files means no limit. A top-level `pattern` wins
         * over format_rules.pattern.
         */
        private fun field(item: Any?): ServerFormField? {
            val m = map(item) ?: return null
            val key = str(m["key"])?.takeIf { it.isNotBlank() } ?: return null
            val required = m["required"]
            val rw = map(m["required_when"])
            val fr = map(m["format_rules"])
            val lk = map(m["lookup"])
            val mbo = map(m["max_by_option"])
            // Options without a value are dropped, and a missing label falls back to the value.
            // Every other attribute is stringified, with null becoming "".
            val opts = (m["options"] as? List<*>)?.mapNotNull { o ->
                val om = map(o) ?: return@mapNotNull null
                val value = str(om["value"]) ?: return@mapNotNull null
                ServerFormOption(
                    value, str(om["label"]) ?: value,
                    om.filterKeys { it != "value" && it != "label" }
                        .mapValues { str(it.value).orEmpty() }
                )
            }
            return ServerFormField(
                key = key,
                label = str(m["label"]),
                section = str(m["section"]),
                type = str(m["type"]),
                required = bool(required, false),
                requiredWhenField = str(rw?.get("field")),
                requiredWhenIn = (rw?.get("in") as? List<*>)?.mapNotNull { str(it) }.orEmpty(),
                nullable = bool(m["nullable"], true),
                maxLength = int(m["max_length"])?.takeIf { it > 0 },
                maxItems = int(m["max_items"])?.takeIf { it > 0 },
                format = str(m["format"]),
                pattern = str(m["pattern"]) ?: str(fr?.get("pattern")),
                hint = str(fr?.get("hint")),
                options = opts,
                optionsStrict = bool(m["options_strict"], false),
                default = str(m["default"]),
                editable = bool(m["editable"], true),
                lockedReason = str(m["locked_reason"]),
                min = dbl(m["min"]),
                max = dbl(m["max"]),
                minItems = int(m["min_items"]),
                itemMaxLength = int(m["item_max_length"]),
                after = str(m["after"])?.takeIf { it.isNotBlank() },
                onOrAfter = str(m["on_or_after"])?.takeIf { it.isNotBlank() },
                lookup = lk?.let { l ->
                    val path = str(l["path"]) ?: return@let null
                    // A lookup exists only when `path` is given. Defaults: query "q", min_chars 0,
                    // value "id", label "name", allowed true.
                    ServerFormLookup(
                        path,
                        str(l["query"]) ?: "q",
                        int(l["min_chars"]) ?: 0,
                        str(l["value"]) ?: "id",
                        str(l["label"]) ?: "name",
                        str(l["depends_on"])?.takeIf { it.isNotBlank() },
                        bool(l["allowed"], true)
                    )
                },
                requiredOnSubmit = bool(m["required_on_submit"], false),
                fields = (m["fields"] as? List<*>)?.mapNotNull { field(it) },
                positive = bool(m["positive"], false),
                maxKb = int(m["max_kb"])?.takeIf { it > 0 },
                mimetypes = (m["mimetypes"] as? List<*>)?.mapNotNull { str(it)?.takeIf { s -> s.isNotBlank() } },
                extensions = (m["extensions"] as? List<*>)?.mapNotNull { str(it)?.takeIf { s -> s.isNotBlank() } },
                maxFiles = int(m["max_files"])?.takeIf { it > 0 },
                multiple = bool(m["multiple"], false),
                maxByOptionField = str(mbo?.get("field"))?.takeIf { it.isNotBlank() },
                maxByOptionValues = (map(mbo?.get("values")) ?: emptyMap())
                    .mapNotNull { (k, v) -> dbl(v)?.let { k to it } }.toMap()
            )
        }

        /**
         * A missing or non-list `fields` yields an empty schema. `can.submit` defaults to true
         * when absent.
         */
        fun fromData(data: Map<String, Any?>): ServerFormSchema {
            val settingsData = map(data["settings"]) ?: emptyMap()
            return ServerFormSchema(
                form = str(data["form"]),
                mode = str(data["mode"]),
                partial = bool(data["partial"], false),
                canSubmit = bool(map(data["can"])?.get("submit"), true),
                settings = settingsData,
                fields = (data["fields"] as? List<*>).orEmpty().mapNotNull { field(it) },
                version = str(data["version"])
            )
        }

        /**
         * Construit le schéma depuis le corps JSON brut (bloc `data` s'il
         * existe, sinon la racine), via l'adaptateur Moshi partagé
         * d'ApiClient. null si le contrat est illisible.
         */
        fun fromJson(json: String): ServerFormSchema? = runCatching {
            // A new adapter is created on every call, decoding to an untyped map.
            val adapter = ApiClient.moshi.adapter<Map<String, Any?>>(
                Types.newParameterizedType(
                    Map::class.java, String::class.java, Any::class.java
                )
            )
            // A JSON null gives null, and malformed text makes runCatching return null. A `data`
            // entry is used only when it is itself an object; otherwise the root is parsed.
            val root = adapter.fromJson(json) ?: return@runCatching null
            fromData(map(root["data"]) ?: root)
        }.getOrNull()
    }
}
