package com.renmefen.mobile.data

/**
 * Résolution manuelle des conflits d'écriture métier :
 * libellés lisibles (les corps sync sont en snake_case),
 * couple mien/serveur d'un envoi en conflit, et extraction de la `version`
 * serveur d'une réponse.
 */
object OutboxConflicts {
    /** Champs sync serveur connus → libellé lisible. */
    private val LABELS = mapOf(
        "work_done" to "Travaux effectués",
        "observations" to "Observations",
        "status" to "Statut",
        "numeric_value" to "Valeur",
        "text_value" to "Texte",
        "yes_no_value" to "Oui / non",
        "rating_value" to "Note",
        "corrective_actions" to "Actions correctives",
        "field_values" to "Champs",
        "date" to "Date",
        "start_time" to "Début",
        "end_time" to "Fin",
        "entry_type" to "Type",
        "project_id" to "Projet",
        "task_id" to "Tâche",
        "affaire_id" to "Affaire",
        "affaire_lot_id" to "Lot",
        "affaire_mo_category_id" to "Catégorie",
        "description" to "Description",
        "hours" to "Heures",
        "is_billable" to "Facturable",
        "signatory_name" to "Signataire",
        "signatory_function" to "Fonction",
        "signed_at" to "Signée le",
        "signature" to "Signature",
    )

    /** Libellés des statuts d'intervention. */
    private val INTERVENTION_STATUS = mapOf(
        "draft" to "Brouillon",
        "scheduled" to "Planifiée",
        "in_progress" to "En cours",
        "completed" to "Terminée",
        "validated" to "Validée",
        "cancelled" to "Annulée",
    )

    /** Statut demandé par un envoi en conflit (corps explicite ou action start/complete). */
    fun requestedStatus(item: OutboxItem, body: Map<String, Any?>): String? =
        body["status"] as? String
            ?: when {
                // The action path suffix stands for the status when the body has none.
                item.path.endsWith("/start") -> "in_progress"
                item.path.endsWith("/complete") -> "completed"
                else -> null
            }

    /**
     * Unknown fields keep their raw sync name.
     */
    fun label(field: String): String = LABELS[field] ?: field

    /**
     * Précision affichée pour un conflit de signature : l'ancienne signature
     * reste dans l'historique de l'intervention.
     */
    fun note(item: OutboxItem): String? =
        if (item.kind != "intervention_signature") null
        else "« Garder la mienne » remplace la signature enregistrée sur le " +
            "serveur ; l'ancienne reste dans l'historique de l'intervention."

    /** Rendu lisible d'une valeur (null / booléens / tableaux / objets imbriqués). */
    fun display(v: Any?): String? = when (v) {
        null -> null
        is Boolean -> if (v) "Oui" else "Non"
        is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        is Number -> v.toString()
        is String -> if (v.startsWith("data:image/")) "Nouvelle signature" else v.ifEmpty { null }
        is List<*> -> v.mapNotNull { display(it) }.joinToString(", ").ifEmpty { null }
        is Map<*, *> -> v.entries
            .mapNotNull { e -> display(e.value)?.let { "${e.key} : $it" } }
            .joinToString(" · ")
            .ifEmpty { null }
        else -> v.toString().ifEmpty { null }
    }

    /**
     * Couple mien/serveur d'un envoi en conflit : « field_values » se compare
     * champ par champ via la clé dotée « field_values.<champ> » de
     * [OutboxConflict.current]. `field_name`/`field_value` restent en tête
     * (non doublés en « Champs »).
     */
    fun rows(item: OutboxItem): List<ConflictRow> {
        val body = item.body
        // A missing or unparseable body counts as an empty map, so only the lead and current sides
        // can show.
        val parsed: Map<String, Any?> = (
            if (body != null) runCatching {
                @Suppress("UNCHECKED_CAST")
                ApiFactory.moshi.adapter(Any::class.java).fromJson(body) as? Map<String, Any?>
            }.getOrNull() else null
            ) ?: emptyMap()
        // Without conflict data there is nothing to compare, even if the body parsed.
        val c = item.conflict ?: return emptyList()
        // Le statut est traduit des deux côtés pour que la ligne statut
        // n'affiche jamais de code brut.
        val isStatus = item.kind == "intervention_status"
        val mine: Map<String, Any?> = if (isStatus) {
            val s = requestedStatus(item, parsed)
            // An unknown status code is shown raw. Null when neither the body nor the path gives a
            // status.
            parsed + ("status" to (s?.let { INTERVENTION_STATUS[it] ?: it }))
        } else parsed
        val current: Map<String, String?> = if (isStatus) {
            c.current.mapValues { (k, v) ->
                if (k == "status" && v != null) INTERVENTION_STATUS[v] ?: v else v
            }
        } else c.current
        val rows = mutableListOf<ConflictRow>()
        val fieldName = mine["field_name"] as? String
        if (fieldName != null) {
            rows += ConflictRow(
                "Champ « $fieldName »",
                display(mine["field_value"]) ?: "(vide)",
                c.current["field_values.$fieldName"] ?: "(vide)",
            )
        }
        // When the conflict names no fields, every key of my body is compared.
        val keys = c.fields.ifEmpty { mine.keys.toList() }
        keys.forEach { k ->
            if (mine.containsKey(k) && k != "field_name" && k != "field_value") {
                rows += ConflictRow(
                    label(k),
                    display(mine[k]) ?: "(vide)",
                    current[k] ?: "(vide)",
                )
            }
        }
        return rows
    }

    /** `version` courante extraite du corps de réponse, ou null si absente. */
    fun versionFromResponse(kind: String, path: String, body: String?): String? {
        // A blank body, non-object JSON or missing "data" gives null.
        if (body.isNullOrBlank()) return null
        val root = runCatching {
            @Suppress("UNCHECKED_CAST")
            ApiFactory.moshi.adapter(Any::class.java).fromJson(body) as? Map<String, Any?>
        }.getOrNull() ?: return null
        @Suppress("UNCHECKED_CAST")
        val data = root["data"] as? Map<String, Any?> ?: return null
        // Each kind keeps its version under its own key. Unknown kinds and non-string values give
        // null.
        return when (kind) {
            "timesheet_entry" -> {
                // The entry id is the last path segment, and the response covers several days.
                // Example: ".../entries/42" looks for id 42 in every days[].entries[]. A
                // non-numeric segment gives null.
                val id = path.substringAfterLast('/').toLongOrNull() ?: return null
                (data["days"] as? List<*>).orEmpty()
                    .mapNotNull { it as? Map<*, *> }
                    .flatMap { (it["entries"] as? List<*>).orEmpty().mapNotNull { e -> e as? Map<*, *> } }
                    .find { (it["id"] as? Number)?.toLong() == id }
                    ?.get("version") as? String
            }
            "inspection_result" -> data["version"] as? String
            "intervention_signature" -> data["signature_version"] as? String
            "intervention_notes" -> data["notes_version"] as? String
            else -> null
        }
    }
}
