package com.renmefen.mobile.ui.shell

import android.net.Uri
import com.renmefen.mobile.Brand
import java.util.Locale

/** Résolution PURE d'un deep link (notification push) en route Compose Navigation.
 *
 * Formes acceptées : `krm://<path>`, le schéma propre à la marque (`Brand.URL_SCHEME`),
 * et `http(s)://<host>/admin/<path>` ou `http(s)://<host>/employee/<path>`.
 * Toute autre forme → null. Fonction extraite sans objet Android (requête injectée)
 * → testable en JVM. */
private val UUID_RE =
    Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\$")

private fun isUuid(s: String?): Boolean = s != null && UUID_RE.matches(s)

fun deepLinkRoute(uri: Uri): String? =
    deepLinkRouteOf(uri.scheme, uri.host, uri.pathSegments ?: emptyList()) {
        // getQueryParameter lève une exception sur une Uri opaque → null
        runCatching { uri.getQueryParameter(it) }.getOrNull()
    }

fun deepLinkRouteOf(
    schemeRaw: String?,
    host: String?,
    pathSegments: List<String>,
    query: (String) -> String?,
): String? {
    val seg = when (schemeRaw?.lowercase()) {
        // Pour les schémas de l'app, l'hôte est le premier segment de la route.
        "krm", Brand.URL_SCHEME ->
            listOfNotNull(host) + pathSegments
        "http", "https" -> {
            // Tout ce qui n'est PAS admin/employee n'existe pas dans l'app → null.
            if (pathSegments.isEmpty() || pathSegments[0] != "admin" && pathSegments[0] != "employee") {
                return null
            }
            // /admin/<m> ≈ /<m> ; l'employé VIT sous /employee/* → préfixe CONSERVÉ.
            if (pathSegments[0] == "employee")
                // Keeping "employee" sends the link to the "employee" branch below.
                // /admin/tickets/12 instead becomes ["tickets", "12"].
                pathSegments
            else
                pathSegments.drop(1)
        }
        else -> return null
    }.map { it.trim() }.filter { it.isNotEmpty() }
    // Blank segments were dropped just above, so "//" does not shift indexes. A link with no
    // segments left (e.g. /admin alone) has no route.
    if (seg.isEmpty()) return null

    // Only the first segment is case-insensitive; later segment comparisons are exact.
    return when (seg[0].lowercase()) {
        "interventions" -> when {
            seg.size >= 2 && isUuid(seg[1]) -> "interventions/${seg[1]}"
            else -> "interventions"
        }
        "appels-offres" -> appelOffreRoute(seg.drop(1))
        "expenses" -> when {
            // "review" is tested before the numeric id, so expenses/review never becomes an
            // expense detail.
            seg.getOrNull(1) == "review" -> "expenses_review"
            seg.size >= 2 && seg[1].toLongOrNull() != null -> "expenses/${seg[1]}"
            else -> "expenses"
        }
        "documents-rh" -> "documents-rh"
        "messaging" -> when {
            // Conversation éventuellement passée en paramètre de requête.
            seg.size == 1 -> queryParam(query, "conversation")?.let { "messaging/conv/$it" }
                ?: "messaging"
            // The conversation id is passed through unvalidated.
            seg.size >= 3 && (seg[1] == "conv" || seg[1] == "conversations") ->
                "messaging/conv/${seg[2]}"
            else -> null
        }
        "agenda" -> if (seg.size >= 2 && isUuid(seg.last())) "agenda/${seg.last()}" else "agenda"
        "tickets" -> when {
            seg.size == 1 -> "tickets"
            // seg.size >= 2 holds here because size 1 returned above. Ticket ids may be a uuid or
            // numeric.
            isUuid(seg[1]) || seg[1].toLongOrNull() != null -> "tickets/${seg[1]}"
            else -> "tickets"
        }
        "projects" -> when {
            seg.size == 1 -> "projects"
            isUuid(seg[1]) -> "projects/${seg[1]}"
            else -> "projects"
        }
        "appels_offres" -> appelOffreRoute(seg.drop(1))
        "hr" -> when (seg.getOrNull(1)) {
            "expense-reports" -> "expenses_review"
            "employees" -> when {
                seg.size >= 3 && isUuid(seg[2]) -> "employees/${seg[2]}"
                else -> "employees"
            }
            else -> null
        }
        "day" -> "day"
        // GED : dossier par chemin (`ged/folder/<id>`) ou par paramètre de requête.
        "ged", "media" -> when {
            // A non-numeric folder id in the path rejects the whole link (null), unlike the query
            // form, which falls back to "ged".
            seg.getOrNull(1) == "folder" && seg.size >= 3 ->
                seg[2].toLongOrNull()?.let {
                    "ged/folder/$it/${ModuleRegistry.enc("Dossier")}"
                }
            // folder_id takes precedence over folder.
            seg.size == 1 -> (queryParam(query, "folder_id") ?: queryParam(query, "folder"))
                ?.toLongOrNull()?.let {
                    "ged/folder/$it/${ModuleRegistry.enc("Dossier")}"
                }
                ?: "ged"
            else -> null
        }
        "todo" -> "todo"
        "fleet" -> if (seg.size >= 2 && isUuid(seg.last())) "fleet/${seg.last()}" else "fleet"
        "stock" -> if (seg.size >= 2 && isUuid(seg.last())) "stock/${seg.last()}" else "stock"
        "maintenance" -> when {
            seg.size == 1 -> "maintenance"
            seg[1] == "passages" -> "maintenance/passages"
            // contracts without an id is the maintenance list; contract/<x> is not uuid-checked.
            seg[1] == "contracts" && seg.size == 2 -> "maintenance"
            (seg[1] == "contract" || seg[1] == "contracts") && seg.size >= 3 ->
                "maintenance/contract/${seg[2]}"
            else -> null
        }
        "personal-info" -> "personal-info"
        "announcements" -> when {
            seg.size >= 2 && isUuid(seg[1]) -> "announcements/${seg[1]}"
            else -> "announcements"
        }
        "affaires" -> when {
            seg.size == 1 -> "affaires"
            isUuid(seg[1]) -> "affaires/${seg[1]}"
            // affaires/appels-offres/<uuid>/chiffrage → appels_offres/<uuid>/chiffrage.
            seg[1] == "appels-offres" -> appelOffreRoute(seg.drop(2))
            else -> null
        }
        "documents" -> when {
            seg.size == 1 -> "documents"
            isUuid(seg[1]) -> "documents/${seg[1]}"
            else -> null
        }
        // /employee/* = le shell employé.
        "employee" -> when (seg.getOrNull(1)) {
            // /employee alone has no route.
            null -> null
            "leaves", "leave" -> "leaves"
            "personal-info" -> "personal-info"
            "announcements" -> "announcements"
            "documents" -> "documents-rh"
            "expense-reports" -> "expenses"
            else -> null
        }
        "notifications" -> "notifications"
        "payslips" -> "payslips"
        "customers" -> when {
            seg.size >= 2 && isUuid(seg[1]) -> "customers/${seg[1]}"
            else -> "customers"
        }
        "timesheets" ->
            // Semaine en paramètre `week_id`, sinon en second segment.
            (queryParam(query, "week_id") ?: seg.getOrNull(1))
                ?.toLongOrNull()?.let { "timesheets/weekid/$it" }
                ?: "timesheets"
        else -> null
    }
}

/** Route d'un appel d'offres : liste, fiche (uuid) ou chiffrage de la fiche. */
private fun appelOffreRoute(rest: List<String>): String = when {
    // A missing or non-uuid id falls back to the list, never null.
    rest.isEmpty() || !isUuid(rest[0]) -> "appels_offres"
    rest.getOrNull(1) == "chiffrage" -> "appels_offres/${rest[0]}/chiffrage"
    else -> "appels_offres/${rest[0]}"
}

// Paramètre de requête rogné ; vide → null.
private fun queryParam(
    query: (String) -> String?,
    name: String,
): String? = query(name)?.trim()?.takeIf { it.isNotEmpty() }

/** Variante à partir d'une chaîne brute ; null si vide ou non analysable. */
fun deepLinkRoute(raw: String?): String? {
    val uri = raw?.trim().orEmpty()
    if (uri.isEmpty()) return null
    // Any exception from parsing or resolving becomes null.
    return runCatching { deepLinkRoute(Uri.parse(uri)) }.getOrNull()
}

/** Normalise une route en attente : une URL (contenant `://`) est résolue comme deep link,
 * sinon la chaîne rognée est déjà une route (vide → null). */
fun resolvePendingRoute(raw: String): String? =
    if (raw.contains("://")) deepLinkRoute(raw) else raw.trim().takeIf { it.isNotEmpty() }
