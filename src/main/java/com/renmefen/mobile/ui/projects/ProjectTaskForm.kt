package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Fiche tâche pilotée par la forme canonique `project_task`. Adaptateur statique : les valeurs
 * de liste viennent du schéma, avec repli local.
 */
object ProjectTaskForm {
    const val FORM = "project_task"
    const val CAPABILITY = "forms.schema.project_task"
    const val TITLE_MAX = 255
    fun mode(creating: Boolean): String = if (creating) "create" else "update"
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String = ProjFormCommon.label(schema, key, fallback)
    fun editable(schema: ServerFormSchema?, key: String): Boolean = ProjFormCommon.editable(schema, key)
    fun statuses(schema: ServerFormSchema?, fallback: List<Pair<String, String>> = TASK_STATUSES): List<Pair<String, String>> =
        schema?.options("status", fallback) ?: fallback
    fun priorities(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("priority", TASK_PRIORITIES) ?: TASK_PRIORITIES
    fun defaultStatus(schema: ServerFormSchema?): String =
        schema?.default("status") ?: schema?.settingString("default_status")?.takeIf { it.isNotBlank() } ?: "todo"
    fun defaultPriority(schema: ServerFormSchema?): String =
        schema?.default("priority") ?: schema?.settingString("default_priority")?.takeIf { it.isNotBlank() } ?: "normal"
    fun clipTitle(schema: ServerFormSchema?, old: String, new: String): String = ProjFormCommon.clip(schema, "title", TITLE_MAX, old, new)
    fun labelWithMark(schema: ServerFormSchema?, key: String, fallback: String): String =
        schema?.labelWithMark(key, fallback) ?: fallback

    /** Ajustement local mais borné par le serveur (description gouvernée par schéma). */
    fun clipDescription(schema: ServerFormSchema?, old: String, new: String): String =
        schema?.clip("description", old, new) ?: new

    /** Statuts proposés en action rapide : le statut courant est ajouté s'il manque à la liste,
     * avec le libellé de repli s'il en a un, sinon son code. */
    fun quickStatuses(schema: ServerFormSchema?, current: String?,
                      fallback: List<Pair<String, String>> = TASK_STATUSES): List<Pair<String, String>> {
        val base = statuses(schema, fallback)
        if (!current.isNullOrBlank() && base.none { it.first == current })
            // The current status is appended so a task whose status the schema no longer lists
            // still shows and keeps it.
            return base + (current to (fallback.firstOrNull { it.first == current }?.second ?: current))
        return base
    }

    /** Action rapide de statut : autorisée et champ `status` éditable. */
    fun canQuickStatus(schema: ServerFormSchema?, allowed: Boolean): Boolean =
        allowed && editable(schema, "status")

    /** Cible du bouton fait/rouvrir. Ferme par `done` si `done` est proposable ; rouvre vers
     * `todo` s'il est proposable, sinon vers le statut par défaut s'il est proposable et non
     * `done`, sinon le premier statut autre que `done`. null = aucun statut cible légitime. */
    fun toggleTarget(schema: ServerFormSchema?, current: String?): String? {
        // An empty fallback means `codes` is empty whenever the schema offers no status list, and
        // an empty list puts no limit on the target.
        val codes = statuses(schema, emptyList()).map { it.first }
        if (current == "done") {
            if (schema == null || codes.isEmpty() || "todo" in codes) return "todo"
            return defaultStatus(schema).takeIf { it in codes && it != "done" }
                ?: codes.firstOrNull { it != "done" }
        }
        // Null only when the schema lists statuses and `done` is not among them.
        return if (schema == null || codes.isEmpty() || "done" in codes) "done" else null
    }
    fun payload(schema: ServerFormSchema?, fields: Map<String, Any?>): Map<String, Any?> =
        ProjFormCommon.payload(schema, fields)
    fun canSubmit(schema: ServerFormSchema?): Boolean = ProjFormCommon.canSubmit(schema)

    fun issues(schema: ServerFormSchema?, values: Map<String, Any?>, original: Map<String, Any?>? = null): Map<String, String> {
        val issues = linkedMapOf<String, String>()
        val title = ProjFormCommon.text(values["title"]).trim()
        // The title is checked only when it is sent and editable, so a partial update without
        // `title` is not flagged as empty.
        if (values.containsKey("title") && editable(schema, "title")) {
            when {
                title.isEmpty() -> issues["title"] = "${label(schema, "title", "Titre")} : champ obligatoire."
                // The local 255 limit applies only when the schema sets no length for `title`;
                // otherwise schema validation owns the limit.
                schema?.maxLength("title") == null && title.length > TITLE_MAX ->
                    issues["title"] = "Titre : $TITLE_MAX caractères maximum."
            }
        }
        // Without a schema only local rules run; a negative numeric `estimated_hours` is rejected.
        if (schema == null) {
            (values["estimated_hours"] as? Number)?.toDouble()?.takeIf { it < 0.0 }
                ?.let { issues["estimated_hours"] = "Estimation : 0 minimum." }
            return issues
        }
        // Validation du schéma sur les valeurs texte ; les erreurs locales gardent la priorité.
        val texts = values.mapValues { ProjFormCommon.text(it.value) }
        val originalTexts = original?.mapValues { ProjFormCommon.text(it.value) }
        for ((key, value) in schema.validate(texts, originalTexts)) {
            // putIfAbsent keeps a local title error over the schema message for the same key.
            issues.putIfAbsent(key, value)
        }
        return issues
    }

}
