package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.CanRule
import com.squareup.moshi.Types
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Module Projets : on pilote l'UI et les actions sur le bloc `can` rendu par le
// serveur, avec repli sur la permission canonique (ProjCan.fallback) si le bloc
// est absent.

/** Message affiché quand la route Projets n'est pas disponible côté serveur. */
const val PROJ_ROUTE_MISSING = "Cette fonction n'est pas encore disponible sur votre serveur KRM."

/** Autorisation d'une action : `can` serveur si présent, sinon permission canonique. */
fun ProjectDetail.allows(store: AuthStore, key: String): Boolean =
    can?.get(key) ?: ProjCan.fallback[key]?.let { store.can(it) } ?: false

/** Autorisation : `can` serveur si présent, sinon la permission donnée. */
fun ProjectDetail.allowsOr(store: AuthStore, key: String, permission: String): Boolean =
    can?.get(key) ?: store.can(permission)

/**
 * Task and milestone rights take an explicit boolean fallback rather than an AuthStore permission.
 */
fun ProjectTask.allows(key: String, fallback: Boolean): Boolean = CanRule.resolve(can, key, fallback)
fun ProjectMilestone.allows(key: String, fallback: Boolean): Boolean = CanRule.resolve(can, key, fallback)

private val TASK_STATUSES_LOCAL = listOf(
    "todo" to "À faire", "in_progress" to "En cours", "review" to "En révision", "done" to "Terminé", "cancelled" to "Annulé",
)
val TASK_PRIORITIES = listOf(
    "low" to "Basse", "normal" to "Normale", "high" to "Haute", "urgent" to "Urgente",
)
/**
 * projectStatusLabel does not read this list; it has its own mapping that also covers in_progress
 * and planning.
 */
val PROJECT_STATUSES = listOf(
    "draft" to "Brouillon", "active" to "En cours", "on_hold" to "En pause", "completed" to "Terminé", "cancelled" to "Annulé",
)
/** Rôles membres projet. */
val PROJECT_ROLES = listOf(
    "owner" to "Propriétaire", "manager" to "Chef de projet",
    "member" to "Membre", "viewer" to "Lecteur",
)


/** Libellé d'un rôle membre projet ; la clé brute si inconnue, null si vide. */
fun projectRoleLabel(r: String?): String? = PROJECT_ROLES.firstOrNull { it.first == r }?.second ?: r?.takeIf { it.isNotBlank() }

/** Libellé enum statut PROJET — registre `project_status`, sinon repli local : active→En cours, on_hold→En pause… */
fun projectStatusLabel(s: String?): String = KrmEnums.label("project_status", s)
    ?: when (s) {
        "active", "in_progress" -> "En cours"; "on_hold" -> "En pause"; "completed" -> "Terminé"
        "draft" -> "Brouillon"; "cancelled" -> "Annulé"; "planning" -> "Planification"
        // Unknown keys are humanised by replacing every underscore and capitalising the first
        // letter, so "on_site_visit" shows "On site visit"; null or empty shows a dash.
        null, "" -> "—"; else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

/**
 * Clé fonctionnelle d'un statut projet.
 * Mapping : active→in_progress, on_hold→suspended, completed→completed, draft→draft.
 */
fun projectStatusKey(s: String?): String = when (s) {
    "active", "in_progress" -> "in_progress"
    "on_hold" -> "suspended"
    "completed" -> "completed"
    "draft" -> "draft"
    "cancelled" -> "cancelled"
    "planning" -> "scheduled"
    else -> s ?: ""
}

/** Options de statut TÂCHE (registre) avec repli local (todo→À faire, done→Terminé…). */
val TASK_STATUSES: List<Pair<String, String>> get() = KrmEnums.options("project_task_status", TASK_STATUSES_LOCAL)

/**
 * The local list only supplies the fallback passed to the registry lookup; a key absent from both
 * leaves that fallback null.
 */
fun taskStatusLabel(s: String?): String =
    KrmEnums.labelOr("project_task_status", s, TASK_STATUSES_LOCAL.firstOrNull { it.first == s }?.second)

/** todo/in_progress/review/done/cancelled → clés canoniques. */
fun taskStatusKey(s: String?): String = when (s) {
    "todo" -> "draft"
    "in_progress" -> "in_progress"
    "review" -> "submitted"
    "done" -> "completed"
    "cancelled" -> "cancelled"
    else -> s ?: ""
}

/** Libellé français d'une priorité (normal et medium = Normale). */
fun priorityLabelFr(p: String?): String? = when (p) {
    "low" -> "Basse"; "normal", "medium" -> "Normale"; "high" -> "Haute"; "urgent" -> "Urgente"
    // Unknown priorities keep their underscores and only get a capital first letter; null or empty
    // returns null, not a dash.
    null, "" -> null; else -> p.replaceFirstChar { it.uppercase() }
}

/** Libellé statut de relevé : libellé serveur s'il diffère de la clé, sinon registre, sinon repli local. */
fun timeStatusLabel(s: String?, label: String?): String = label?.takeIf { it.isNotBlank() && it != s }
    ?: KrmEnums.labelOr("time_entry_status", s,
        when (s) { "draft" -> "Brouillon"; "submitted" -> "Soumise"; "approved" -> "Approuvée"; "rejected" -> "Refusée"; else -> null })

/** Saisie décimale (virgule acceptée, espaces ignorés) → Double ; null si vide ou invalide. */
fun projParseDecimal(s: String): Double? {
    val t = s.trim().replace(',', '.').replace(" ", "")
    return if (t.isEmpty()) null else t.toDoubleOrNull()
}

// ── Helpers temps (relevés d'heures) ─────────────────────────────────────────

/** Heures décimales → "H h" / "H h MM" (arrondi à la minute). */
fun projFmtHours(h: Double?): String {
    if (h == null) return "—"
    // Rounds to whole minutes before splitting, so 1.999 h becomes 120 min and prints "2 h", never
    // "1 h 60"; 1.75 h gives 105 min, "1 h 45".
    val mins = Math.round(h * 60).toInt()
    val hh = mins / 60
    val mm = mins % 60
    // Minutes are padded to two digits: 1.05 h gives 63 min, "1 h 03".
    return if (mm == 0) "$hh h" else "$hh h ${mm.toString().padStart(2, '0')}"
}

/** Corps JSON qui sérialise aussi les valeurs null (serializeNulls) pour envoyer `field: null`. */
internal fun nullableJson(fields: Map<String, Any?>): RequestBody {
    // serializeNulls makes a null map entry go out as an explicit `"field": null` instead of being
    // dropped from the body.
    val adapter = ApiClient.moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
    ).serializeNulls()
    return adapter.toJson(fields).toRequestBody("application/json; charset=utf-8".toMediaType())
}

/** Vrai si l'erreur indique que la route Projets est absente côté serveur. */
fun Throwable.isProjRouteMissing(): Boolean = (this as? ApiException)?.isRouteMissing ?: false
