package com.renmefen.mobile.ui.shell

/**
 * Délègue le routage des clés de screen au catalogue [ROUTES_JSON], complété
 * par les EXCEPTIONS mobile-spécifiques de [EXTRA].
 *
 * Les clés sont normalisées avant recherche (`affaires/show` → `affaires.show`).
 */
object KrmScreenKeys {

    /** Catalogue : clé → chemin web homologue et route mobile. */
    val ROUTES_JSON: List<Entry> = listOf(
        Entry("customers", "customers", "customers"),
        Entry("customers.show", "customers/{uuid}", "customers/{uuid}"),
        Entry("tickets", "tickets", "tickets"),
        Entry("tickets.show", "tickets/{id}", "tickets/{id}"),
        Entry("interventions", "interventions", "interventions"),
        Entry("interventions.show", "interventions/{uuid}", "interventions/{uuid}"),
        Entry("projects.show", "projects/{uuid}", "projects/{uuid}"),
        Entry("documents", "documents", "documents"),
        Entry("documents.show", "documents/{uuid}", "documents/{uuid}"),
        Entry("affaires", "affaires", "affaires"),
        Entry("agenda.events", "agenda/events", "agenda"),
        Entry("notifications", "notifications", "notifications"),
        Entry("maintenance.contracts", "maintenance/contracts", "maintenance"),
        Entry("todo", "todo", "todo"),
    )

    /**
     * Spécifiques mobile uniquement : alias et routes absents du catalogue.
     */
    private val EXTRA: Map<String, String> = mapOf(
        "home"         to "home",
        "day"          to "day",
        // alias serveur → route mobile hors-catalogue
        "customers.index" to "customers",
        "tickets.index"   to "tickets",
        "interventions.index" to "interventions",
        "projects"        to "projects",
        "projects.index"  to "projects",
        "documents.index" to "documents",
        "affaires.index"  to "affaires",
        "affaires.show"   to "affaires/{uuid}",
        "appels_offres"       to "appels_offres",
        "appels_offres.index" to "appels_offres",
        "appels_offres.show"  to "appels_offres/{uuid}",
        // maintenance
        "maintenance"                 to "maintenance",
        "maintenance.index"           to "maintenance",
        "maintenance.contracts.index" to "maintenance",
        "maintenance.contracts.show"  to "maintenance/contract/{uuid}",
        "maintenance.contract.show"   to "maintenance/contract/{uuid}",
        "maintenance_contract"        to "maintenance",
        "maintenance_contract.index"  to "maintenance",
        "maintenance_contract.show"   to "maintenance/contract/{uuid}",
        "maintenance_contracts.show"  to "maintenance/contract/{uuid}",
        "maintenance.passages"        to "maintenance/passages",
        "agenda"                to "agenda",
        "agenda.index"          to "agenda",
        "agenda.show"           to "agenda/{uuid}",
        "agenda.events.show"    to "agenda/{uuid}",
        // messagerie
        "messaging"               to "messaging",
        "messaging.index"         to "messaging",
        "messaging.conversations" to "messaging",
        "messaging.show"                 to "messaging/conv/{uuid}",
        "messaging.conversations.show"   to "messaging/conv/{uuid}",
        // GED : une clé media.* atterrit sur le navigateur racine ; "" aussi
        // → jamais unreachable.
        "media"            to "",
        "media.index"      to "",
        "media.browse"     to "",
        ""                 to "",
        "media.browse.folder" to "ged/folder/{folder}/Dossier",
        "ged.folder"          to "ged/folder/{folder}/Dossier",
        // RH
        "timesheets"       to "timesheets",
        "timesheets.week"  to "timesheets",
        "timesheets.index" to "timesheets",
        "hr.employees"     to "employees",
        "hr.employees.index" to "employees",
        "hr.employees.show"  to "employees/{uuid}",
        "employees"          to "employees",
        "employees.show"     to "employees/{uuid}",
        // flotte et stock
        "fleet"        to "fleet",
        "fleet.index"  to "fleet",
        "fleet.show"   to "fleet/{uuid}",
        "stock"        to "stock",
        "stock.index"  to "stock",
        "stock.items"  to "stock",
        "stock.show"        to "stock/{uuid}",
        "stock.items.show"  to "stock/{uuid}",
        // communication — boîte de réception + détail d'un mail
        "communication"            to "communication",
        "communication.inbox"      to "communication",
        "communication.index"      to "communication",
        "communication.inbox.show" to "mail/{uuid}",
        "mail.show" to "mail/{uuid}",
        "communication.email.reception" to "mail/{mail}",
        "notifications.index"  to "notifications",
        "todo.index"   to "todo",
        "accounting"           to "accounting",
        "accounting.dashboard" to "accounting",
        // carte globale
        "map"        to "map",
        "global_map" to "map",
    )

    /** Table du catalogue [ROUTES_JSON], les EXTRA prévalant. */
    private val TABLE: Map<String, String> =
        ROUTES_JSON.associate { it.routesKey to it.route } + EXTRA

    /**
     * Repli pour les clés dont un paramètre de route est absent des params
     * → route sans ce paramètre plutôt que unreachable.
     */
    private val WITHOUT_PARAM: Map<String, String> = mapOf(
        "communication.email.reception" to "communication",
    )

    /** Normalise une clé : minuscules, sans préfixe `admin.`, `-` → `_`, `/` → `.`. */
    fun normalize(key: String): String =
        key.trim().lowercase()
            .removePrefix("admin.")
            .replace('-', '_')
            .replace('/', '.')

    /** Résout la route mobile d'une clé catalogue + params. null = unreachable. */
    fun route(screen: String?, params: Map<String, String>): String? {
        val key = screen?.let { normalize(it) }?.takeIf { it.isNotEmpty() } ?: return null
        val pattern = TABLE[key] ?: return null
        val uuidLike = params["uuid"] ?: params[""]
            ?: params.entries.firstOrNull { it.key.endsWith("uuid") && it.value.isNotBlank() }?.value
        var missing = false
        val resolved = pattern.replace(Regex("")) { m ->
            val name = m.groupValues[1]
            val v = params[name]?.takeIf { it.isNotBlank() }
                ?: (if (name == "uuid" || name == "") uuidLike else null)
                ?: (if (name == "folder") params["folder_id"] else null)
            if (v == null) missing = true
            v?.trim() ?: ""
        }
        return if (missing) WITHOUT_PARAM[key] else resolved
    }

    /** Chemin web `/admin/...` d'un motif, paramètres substitués (absents → vide). */
    fun webPath(pattern: String, values: Map<String, String>): String {
        val built = pattern.replace(Regex("")) { m ->
            values[m.groupValues[1]] ?: ""
        }
        return "/admin/$built"
    }

    /** Entrée du catalogue. */
    data class Entry(val routesKey: String, val webPattern: String, val route: String)
}
