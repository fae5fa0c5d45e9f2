/*
 * Turns server data about personal-info change requests of kinds address, bank and family into
 * French display text, builds edit forms and their outgoing bodies, and checks input before
 * sending. Display helpers read the page and request models and fall back to local labels when
 * server labels are missing or blank. The form helpers take a kind and a map of string field
 * values. fieldKeys and issues both follow the server schema when it has fields, and otherwise use
 * the same local keys and rules for each kind. The object holds no mutable state and shares only
 * the constants declared at the top.
 */
package com.renmefen.mobile.ui.personalinfo

import com.renmefen.mobile.ui.forms.ServerFormSchema

/** Display, form and validation logic for personal-info change requests. */
object PersonalInfoLogic {
    const val CAPABILITY = "hr.personal_info"
    /**
     * openKinds filters against this list, so a kind the server sends that is not listed here is
     * never offered.
     */
    val KINDS: List<String> = listOf("address", "bank", "family")
    const val PENDING_LABEL = "En attente de validation"
    const val PENDING_NOTICE =
        "Vos modifications ne sont appliquées qu'après validation par l'administration."
    const val SUBMITTED =
        "Demande transmise : elle sera appliquée après validation par l'administration."
    const val STEP_UP_HINT = "Pour modifier votre RIB, votre mot de passe vous sera redemandé."

    /**
     * Matches 8 or 11 characters: four letters, two letters, two letters or digits, then
     * optionally three more letters or digits.
     */
    private val BIC = Regex("^[A-Za-z]{4}[A-Za-z]{2}[A-Za-z0-9]{2}([A-Za-z0-9]{3})?$")
    private val UUID = Regex("[0-9a-fA-F-]{8,40}")

    /**
     * Returns the input unchanged when it is 8 to 40 hex digits or hyphens; otherwise require
     * throws IllegalArgumentException with the message below.
     */
    fun safeUuid(raw: String): String {
        require(UUID.matches(raw)) { "Demande invalide" }
        return raw
    }

    /**
     * An unknown kind is shown as its raw code, and a null kind as an empty string.
     */
    fun title(kind: String?): String = when (kind) {
        "address" -> "Adresse"
        "family" -> "Situation familiale"
        "bank" -> "Coordonnées bancaires"
        else -> kind ?: ""
    }

    /**
     * A server-provided label wins unless it is null or blank; otherwise title maps the kind code.
     */
    fun kindLabel(r: PiRequest): String = r.kindLabel?.takeIf { it.isNotBlank() } ?: title(r.kind)

    /** Kinds sent by the page, restricted to the known ones; the known list if absent. */
    fun openKinds(p: PersonalInfoPage?): List<String> =
        (p?.kinds ?: KINDS).filter { it in KINDS }

    /**
     * Entries from the dedicated pending list come before pending entries from the full request
     * list, so the first one wins when both hold that kind. Entries in the pending list must still
     * carry status "pending" to match.
     */
    fun pendingFor(p: PersonalInfoPage?, kind: String): PiRequest? =
        (p?.pending.orEmpty() + p?.requests.orEmpty().filter { it.status == "pending" })
            .firstOrNull { it.kind == kind && it.status == "pending" }

    /** Statut affiché : mappé depuis le code serveur, sinon libellé fourni. */
    fun statusText(r: PiRequest): String = when (r.status) {
        "pending" -> PENDING_LABEL
        "approved" -> "Validée"
        "applied" -> "Appliquée"
        "rejected" -> "Refusée"
        "cancelled" -> "Annulée"
        else -> r.statusLabel?.takeIf { it.isNotBlank() } ?: (r.status ?: "")
    }

    /** Badge tone key for a request status. */
    fun badgeKey(status: String?): String = when (status) {
        "pending" -> "pending"
        "approved", "applied" -> "approved"
        "rejected" -> "rejected"
        else -> "draft"
    }

    /** Droit d'annulation : champ `can` du serveur si présent, sinon défaut UI. */
    fun canCancel(r: PiRequest): Boolean =
        r.can?.get("cancel") ?: (r.status == "pending")

    // --- Display formatting ---

    fun addressLine(a: PiAddress?): String? {
        // For example, street "1 rue X", postal code "75001", city "Paris" and a blank country
        // give "1 rue X, 75001 Paris". The result is null when every part is blank.
        val cityLine = listOfNotNull(
            a?.postalCode?.takeIf { it.isNotBlank() },
            a?.city?.takeIf { it.isNotBlank() },
        ).joinToString(" ")
        val parts = listOfNotNull(
            a?.street?.takeIf { it.isNotBlank() },
            cityLine.takeIf { it.isNotBlank() },
            a?.country?.takeIf { it.isNotBlank() },
        )
        return parts.joinToString(", ").takeIf { it.isNotBlank() }
    }

    fun familyLine(f: PiFamily?): String? {
        // The server label is preferred over the raw marital status code.
        val marital = f?.maritalStatusLabel?.takeIf { it.isNotBlank() }
            ?: f?.maritalStatus?.takeIf { it.isNotBlank() }
        // Only counts above 1 take the plural, so 0 and 1 give "personne" and 2 gives "2 personnes
        // à charge".
        val kids = f?.dependentChildren?.let { n -> "$n personne${if (n > 1) "s" else ""} à charge" }
        return listOfNotNull(marital, kids).joinToString(" · ").takeIf { it.isNotBlank() }
    }

    fun bankLine(b: PiBank?): String? {
        // Returns nothing unless the server explicitly reports an IBAN. If that IBAN has no masked
        // form, a generic text stands in for it.
        if (b == null || b.hasIban != true) return null
        val iban = b.ibanMasked?.takeIf { it.isNotBlank() } ?: "IBAN enregistré"
        val bic = b.bic?.takeIf { it.isNotBlank() }?.let { "BIC $it" }
        return listOfNotNull(iban, bic).joinToString(" · ")
    }

    /**
     * The proposed values are rebuilt into the same model types, so they render like the current
     * values. The result is null with no proposed map or with an unknown kind.
     */
    fun proposedLine(r: PiRequest): String? {
        val m = r.proposed ?: return null
        // Non-string values and blank strings both count as absent.
        fun s(k: String): String? = (m[k] as? String)?.takeIf { it.isNotBlank() }
        return when (r.kind) {
            "address" -> addressLine(
                PiAddress(s("street"), s("postal_code"), s("city"), s("country")),
            )
            "family" -> {
                val status = s("marital_status")
                // The count may arrive as a JSON number or as a numeric string; any other value
                // leaves it null and drops it from the line.
                val children = (m["dependent_children"] as? Number)?.toInt()
                    ?: s("dependent_children")?.toIntOrNull()
                familyLine(PiFamily(status, s("marital_status_label"), children))
            }
            "bank" -> listOfNotNull(
                s("iban_masked"),
                s("bic")?.let { "BIC $it" },
            ).joinToString(" · ").takeIf { it.isNotBlank() }
            else -> null
        }
    }

    // --- Form ---

    fun initialValues(kind: String, c: PiCurrent?): Map<String, String> = when (kind) {
        "address" -> mapOf(
            "street" to (c?.address?.street ?: ""),
            "postal_code" to (c?.address?.postalCode ?: ""),
            "city" to (c?.address?.city ?: ""),
            "country" to (c?.address?.country ?: ""),
        )
        "family" -> mapOf(
            "marital_status" to (c?.family?.maritalStatus ?: ""),
            "dependent_children" to (c?.family?.dependentChildren?.toString() ?: ""),
        )
        else -> mapOf("iban" to "", "bic" to "")
    }

    /**
     * Only the bank form has an attachment key, and every kind other than address or family gets
     * the bank keys.
     */
    fun fallbackKeys(kind: String): List<String> = when (kind) {
        "address" -> listOf("street", "postal_code", "city", "country")
        "family" -> listOf("marital_status", "dependent_children")
        else -> listOf("iban", "bic", "attachment")
    }

    /** Keys to render: server schema order if present, else the kind's local fallback. */
    fun fieldKeys(kind: String, schema: ServerFormSchema?): List<String> {
        // Server order is kept, but keys outside the local list are dropped. For example, schema
        // fields [city, street, foo] for an address give [city, street]. If nothing survives the
        // filter, the local list is used.
        val server = schema?.fields?.map { it.key }
            ?.filter { it in fallbackKeys(kind) }
        return if (server.isNullOrEmpty()) fallbackKeys(kind) else server
    }

    fun fallbackLabel(key: String): String = when (key) {
        "street" -> "Rue"
        "postal_code" -> "Code postal"
        "city" -> "Ville"
        "country" -> "Pays"
        "marital_status" -> "Situation familiale"
        "dependent_children" -> "Enfants / personnes à charge"
        "iban" -> "IBAN"
        "bic" -> "BIC"
        "attachment" -> "Justificatif (copie du RIB)"
        else -> key
    }

    /** IBAN "FR.. ..", espaces retirés, MAJUSCULES. */
    fun normalizeIban(raw: String): String =
        raw.filterNot { it.isWhitespace() }.uppercase()

    /**
     * JSON body: trimmed non-empty values, dependent_children as a number
     * when it parses.
     */
    fun jsonBody(kind: String, values: Map<String, String>): Map<String, Any?> {
        // "kind" is inserted first, so it leads the ordered map; a "kind" entry in values would
        // overwrite it.
        val out = linkedMapOf<String, Any?>("kind" to kind)
        for ((k, v) in values) {
            val trimmed = v.trim()
            if (trimmed.isEmpty()) continue
            // For example, " 2 " becomes the number 2, while "deux" is kept as a string.
            out[k] = if (k == "dependent_children") trimmed.toIntOrNull() ?: trimmed else trimmed
        }
        return out
    }

    /** Fields of a bank request: normalized IBAN + optional BIC. */
    fun bankFields(values: Map<String, String>): List<Pair<String, String>> =
        buildList {
            add("kind" to "bank")
            // The IBAN is always sent, even when empty, unlike the optional BIC.
            add("iban" to normalizeIban(values["iban"].orEmpty()))
            values["bic"]?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { add("bic" to it.uppercase()) }
        }

    /**
     * Validation front alignée serveur. Le schéma serveur (lorsqu'il existe)
     * reste la source de vérité ; sinon repli local par type. Le champ
     * "attachment" n'est émis que s'il y a réellement une violation.
     */
    fun issues(
        kind: String,
        values: Map<String, String>,
        schema: ServerFormSchema?,
        attachmentRequired: Boolean,
        attachments: Int,
    ): Map<String, String> {
        val out = mutableMapOf<String, String>()

        // A schema with no fields counts as absent, so the local rules apply.
        if (schema != null && !schema.fields.isNullOrEmpty()) {
            // Only keys the schema declares are validated, and the IBAN is normalized first so
            // spaces and case do not cause an error.
            val scoped = values
                .filterKeys { schema.has(it) }
                .mapValues { (k, v) -> if (k == "iban") normalizeIban(v) else v }
            out += schema.validate(scoped)
        } else {
            when (kind) {
                "address" -> {
                    if (values["street"].isNullOrBlank()) out["street"] = "Rue : champ obligatoire."
                    if (values["postal_code"].isNullOrBlank()) {
                        out["postal_code"] = "Code postal : champ obligatoire."
                    }
                    if (values["city"].isNullOrBlank()) out["city"] = "Ville : champ obligatoire."
                    // The length checks run after the required checks and replace their message
                    // for the same key. A 300-character street reports the maximum-length error.
                    if ((values["street"]?.length ?: 0) > 255) {
                        out["street"] = "Rue : 255 caractères maximum."
                    }
                    if ((values["postal_code"]?.length ?: 0) > 12) {
                        out["postal_code"] = "Code postal : 12 caractères maximum."
                    }
                }
                "family" -> {
                    if (values["marital_status"].isNullOrBlank()) {
                        out["marital_status"] = "Situation familiale : champ obligatoire."
                    }
                    // A blank value, a non-integer or a number outside 0 to 30 gives the same
                    // message; for example, "31" and "-1" both fail.
                    val n = values["dependent_children"]?.trim()?.toIntOrNull()
                    if (n == null || n !in 0..30) {
                        out["dependent_children"] = "Enfants / personnes à charge : un nombre de 0 à 30."
                    }
                }
                else -> { // bank
                    if (values["iban"].isNullOrBlank()) out["iban"] = "IBAN : champ obligatoire."
                    // The BIC is optional and is checked against the pattern only when it is
                    // non-empty after trimming.
                    val bic = values["bic"]?.trim()?.takeIf { it.isNotEmpty() }
                    if (bic != null && !BIC.matches(bic)) {
                        out["bic"] = "Le BIC n'est pas valide."
                    }
                }
            }
        }

        // Justificatif exigé pour une demande bancaire : erreur émise seulement s'il manque.
        if (kind == "bank" && attachmentRequired && attachments == 0) {
            // This check runs after both branches, so it also applies when a server schema is
            // used, and it replaces any attachment message the schema produced.
            out["attachment"] =
                "Un justificatif (copie du RIB) est obligatoire pour modifier vos coordonnées bancaires."
        }
        return out
    }
}
