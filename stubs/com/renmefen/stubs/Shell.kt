// Shell : centre de notifications (liste paginée par canal, lecture, suppression, compteurs), boîte « À valider »
// (ui/shell/TodoScreen) et planning personnel (ui/shell/PlanningScreen). Tables : notifications, todo, planning_events.
// Accueil et journée (GET home, GET day), layout de l'utilisateur (dans la config) et ses préférences : défauts de
// l'organisation ci-dessous, choix de l'utilisateur dans la table preferences (une ligne par user_id). Décisions sur
// les éléments « À valider » (todo_decisions), mode vie privée du suivi de position (location_privacy) et points reçus (locations).
// Mise à jour hors store : manifeste latest.json tiré des versions publiées (app_releases) et APK de chaque version,
// servis aussi en HTTPS, version minimale exigée (la dernière version obligatoire) ; confirmation d'identité (step-up)
// exigée sur les chemins de step_up_routes. Niveaux des notifications (notification_levels), heures calmes de
// l'utilisateur (notification_quiet) et libellés des énumérations par domaine (enums).
package com.renmefen.stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val NOTIF = "api/v1/mobile/notifications"
private const val NOTIF_PAGE = 20
private const val PREFS = "api/v1/mobile/preferences"
private const val STEP_UP = "api/v1/mobile/auth/step-up"
private const val STEP_UP_MINUTES = 10

/** Chemin du manifeste de mise à jour sur ce serveur (l'app le lit par la propriété krm.manifest.url). */
internal const val MANIFEST_PATH = "updates/latest.json"

/** Dernière version publiée de chaque plateforme (plus grand version_code). */
private fun StandIn.latestReleases(mandatoryOnly: Boolean = false): Map<String, Row> = table("app_releases")
    .filter { !mandatoryOnly || it["mandatory"] == true }
    .groupBy { it["platform"] as String }
    .mapValues { (_, v) -> v.maxBy { (it["version_code"] as Number).toLong() } }

/** Version minimale exigée par plateforme : celle de la dernière version obligatoire ; null sans aucune. */
fun StandIn.minAppVersion(): Map<String, Any?>? =
    latestReleases(mandatoryOnly = true).mapValues { it.value["version_name"] }.ifEmpty { null }

/**
 * Refus step-up d'une écriture : son chemin est listé dans step_up_routes et l'utilisateur n'a pas confirmé son
 * identité depuis moins de [STEP_UP_MINUTES] minutes (table step_ups). Null quand l'écriture peut passer.
 */
fun StandIn.stepUpRefusal(c: StandIn.Call): StandIn.Reply? {
    val path = c.path.removePrefix("/")
    if (table("step_up_routes").none { it["path"] == path }) return null
    val now = System.currentTimeMillis()
    if (table("step_ups").any { it["user_id"] == c.user?.get("id") && (it["until"] as Long) > now }) return null
    return StandIn.Reply(403, mapOf("success" to false, "error" to mapOf("code" to "STEP_UP_REQUIRED",
        "message" to "Confirmez votre identité pour continuer.",
        "details" to mapOf("scope" to "sensitive", "minutes" to STEP_UP_MINUTES, "endpoint" to STEP_UP, "otp_required" to false))))
}

// Défauts de l'organisation : onglets et cartes proposés, cartes d'accueil et canaux de messages par défaut.
private val LAYOUT_MODULES = listOf("home", "day", "messaging", "affaires", "ged", "timesheets", "maintenance", "documents",
    "expenses", "payslips", "announcements", "documents-rh", "personal-info", "tickets")
private val LAYOUT_CARDS = mapOf("my_day" to "Ma journée", "shortcuts" to "Accès rapides", "modules_grid" to "Modules",
    "unread_messages" to "Messages non lus", "affaires_list" to "Affaires", "tickets_list" to "Tickets")
private val DEFAULT_CARDS = listOf("my_day", "shortcuts", "modules_grid")
private val MESSAGE_CATEGORIES = mapOf("general" to "Général", "projects" to "Projets", "affaires" to "Affaires")

/** Layout effectif de [user] : ses préférences enregistrées, sinon les défauts de l'organisation. */
@Suppress("UNCHECKED_CAST")
fun StandIn.layoutOf(user: Row?): Map<String, Any?> {
    val prefs = table("preferences").firstOrNull { it["user_id"]?.toString() == user?.get("id")?.toString() }
    return mapOf(
        "tabs" to prefs?.get("tabs"),
        "home_cards" to (prefs?.get("home_cards") ?: DEFAULT_CARDS),
        "message_categories" to (prefs?.get("message_categories") ?: MESSAGE_CATEGORIES.keys.toList()),
        "max_tabs" to 5,
        "is_custom" to (prefs != null),
        "user_customizable" to true,
        "defaults" to mapOf("home_cards" to DEFAULT_CARDS, "message_categories" to MESSAGE_CATEGORIES.keys.toList()),
        "available_modules" to LAYOUT_MODULES.map { mapOf("id" to it, "locked" to (it == "home")) },
        "available_cards" to LAYOUT_CARDS.map { (id, label) -> mapOf("id" to id, "label" to label) },
        "available_message_categories" to MESSAGE_CATEGORIES.map { (id, label) -> mapOf("id" to id, "label" to label, "locked" to (id == "general")) },
        "shortcuts" to (prefs?.get("shortcuts") as? List<Row>).orEmpty(),
    )
}

@Suppress("UNCHECKED_CAST")
fun StandIn.shellRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    // Une ligne sans user_id s'adresse à tout le monde.
    fun mine(name: String, user: Row?) = table(name).filter { it["user_id"] == null || id(it["user_id"]) == id(user?.get("id")) }
    fun unread(rows: List<Row>) = rows.filter { it["is_read"] != true }
    fun counts(user: Row?): Map<String, Any?> {
        val open = unread(mine("notifications", user))
        return mapOf(
            "total" to open.size,
            "task" to open.count { it["channel"] == "task" },
            "notification" to open.count { it["channel"] == "notification" },
            "todo" to mine("todo", user).size,
            "by_level" to open.groupingBy { (it["level"] as? String) ?: "normal" }.eachCount(),
        )
    }

    fun prefsOf(user: Row?): Row = table("preferences").firstOrNull { it["user_id"]?.toString() == user?.get("id")?.toString() }
        ?: insert("preferences", mapOf("user_id" to user?.get("id")))
    // Libellé d'un raccourci : le nom de la fiche qu'il désigne (par uuid, id ou numéro), à défaut sa référence.
    fun shortcutLabel(type: String, ref: String): Map<String, Any?> {
        val tableName = mapOf("affaire" to "affaires", "project" to "projects", "customer" to "customers", "document" to "documents",
            "ged_folder" to "media_folders", "ticket" to "tickets", "intervention" to "interventions")[type]
        val row = tableName?.let { t -> table(t).firstOrNull { r -> listOf("uuid", "id", "number").any { r[it]?.toString() == ref } } }
        val label = row?.let { it["name"] ?: it["title"] ?: it["subject"] ?: it["reference"] ?: it["number"] } ?: ref
        return mapOf("type" to type, "ref" to ref, "label" to label, "uuid" to row?.get("uuid"),
            "folder_id" to (if (type == "ged_folder") row?.get("id") else null))
    }

    // Manifeste de mise à jour, servi hors API comme un fichier statique.
    route("GET", MANIFEST_PATH, public = true) {
        StandIn.Reply(200, latestReleases().mapValues { (_, r) -> r.filterKeys { it !in setOf("id", "uuid", "platform") } })
    }
    // Fichier d'une version publiée, à l'adresse (relative au manifeste) que celle-ci annonce.
    route("GET", "updates/apk/{file}", public = true) { c ->
        table("app_releases").firstOrNull { (it["url"] as? String)?.substringAfterLast('/') == c.params["file"] }
            ?.let { StandIn.Reply(200, "KRM ${it["version_name"]} (${it["version_code"]})".toByteArray()) } ?: error(404, "NOT_FOUND")
    }
    // Confirmation d'identité : le mot de passe du compte ouvre une fenêtre de STEP_UP_MINUTES minutes.
    route("POST", STEP_UP) { c ->
        val user = c.user!!
        if (c.fields["password"] != user["password"]) return@route error(422, "INVALID_PASSWORD", "Mot de passe incorrect.")
        val until = System.currentTimeMillis() + STEP_UP_MINUTES * 60_000L
        insert("step_ups", mapOf("user_id" to user["id"], "until" to until))
        ok(mapOf("satisfied" to true, "step_up_until" to java.time.Instant.ofEpochMilli(until).toString(),
            "expires_in" to STEP_UP_MINUTES * 60, "minutes" to STEP_UP_MINUTES))
    }

    route("GET", "api/v1/mobile/home") { c ->
        ok(mapOf("unread" to mapOf("notifications" to unread(mine("notifications", c.user)).size)))
    }
    // La journée : évènements du planning, interventions et tickets ouverts du jour, congés à valider, non lus.
    route("GET", "api/v1/mobile/day") { c ->
        val day = c.query["date"]?.let(LocalDate::parse) ?: LocalDate.now()
        val iso = day.toString()
        val events = mine("planning_events", c.user).filter { (it["start"] as? String)?.take(10) == iso }.sortedBy { it["start"] as? String }
        val interventions = table("interventions").filter { it["intervention_date"] == iso && it["status"] != "done" }
        val tickets = table("tickets").filter { it["status"] == "open" && (it["due_date"] as? String)?.take(10) == iso }
        ok(mapOf(
            "date" to iso,
            "label" to day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)).replaceFirstChar { it.uppercase() },
            "events" to events,
            "interventions" to mapOf("count" to interventions.size, "items" to interventions),
            "tickets" to mapOf("count" to tickets.size, "items" to tickets),
            "leaves_to_approve" to mapOf("count" to mine("todo", c.user).count { it["type"] == "leave" }),
            "unread" to mapOf("notifications" to unread(mine("notifications", c.user)).size),
        ))
    }

    // Préférences : seules les clés envoyées changent ; DELETE revient aux défauts de l'organisation.
    route("PUT", PREFS) { c ->
        val prefs = prefsOf(c.user)
        for (k in listOf("tabs", "home_cards", "message_categories")) if (c.fields[k] != null) prefs[k] = c.fields[k]
        (c.fields["shortcuts"] as? List<Map<String, Any?>>)?.let { refs ->
            prefs["shortcuts"] = refs.map { shortcutLabel(it["type"].toString(), it["ref"].toString()) }
        }
        ok(layoutOf(c.user))
    }
    route("DELETE", PREFS) { c ->
        table("preferences").removeIf { it["user_id"]?.toString() == c.user?.get("id")?.toString() }
        ok(layoutOf(c.user))
    }
    // Épingle le raccourci absent, retire celui présent (ou `remove` explicite) ; au plus 12.
    route("POST", "$PREFS/shortcuts") { c ->
        val type = c.fields["type"]?.toString() ?: return@route error(422, "VALIDATION_ERROR", "type requis")
        val ref = c.fields["ref"]?.toString() ?: return@route error(422, "VALIDATION_ERROR", "ref requis")
        val prefs = prefsOf(c.user)
        val list = (prefs["shortcuts"] as? List<Row>).orEmpty().toMutableList()
        val here = list.any { it["type"] == type && it["ref"] == ref }
        val pin = !here && c.fields["remove"] != true
        if (pin && list.size >= 12) return@route error(422, "SHORTCUTS_FULL", "12 accès rapides au plus")
        if (pin) list.add(shortcutLabel(type, ref).toMutableMap()) else list.removeIf { it["type"] == type && it["ref"] == ref }
        prefs["shortcuts"] = list
        ok(layoutOf(c.user) + ("pinned" to pin))
    }

    // Jeton push de l'appareil (KrmPush) : un par utilisateur, remplacé à chaque envoi, oublié au DELETE. Avant
    // DELETE $NOTIF/{id}, qui recouvrirait le chemin.
    route("POST", "$NOTIF/push-token") { c ->
        val token = c.fields["token"] as? String ?: return@route error(422, "VALIDATION_ERROR", "token requis")
        table("push_tokens").removeIf { id(it["user_id"]) == id(c.user?.get("id")) }
        insert("push_tokens", mapOf("user_id" to c.user?.get("id"), "token" to token, "provider" to c.fields["provider"]))
        ok(null)
    }
    route("DELETE", "$NOTIF/push-token") { c ->
        table("push_tokens").removeIf { id(it["user_id"]) == id(c.user?.get("id")) }
        ok(null)
    }

    route("GET", NOTIF) { c ->
        val channel = c.query["channel"]
        val rows = mine("notifications", c.user).filter { channel == null || it["channel"] == channel }
            .sortedByDescending { it["created_at"] as? String }
        val page = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (rows.size + NOTIF_PAGE - 1) / NOTIF_PAGE)
        ok(mapOf(
            "items" to rows.drop((page - 1) * NOTIF_PAGE).take(NOTIF_PAGE),
            "counts" to counts(c.user),
            "meta" to mapOf("current_page" to page, "last_page" to last, "total" to rows.size),
        ))
    }
    route("GET", "$NOTIF/counts") { c -> ok(counts(c.user)) }
    // Niveaux de l'instance ; heures calmes de l'utilisateur, actives quand l'heure tombe dans [from, to[ (à cheval sur minuit ou non).
    route("GET", "$NOTIF/levels") { c ->
        val q = mine("notification_quiet", c.user).firstOrNull()
        val (from, to) = (q?.get("from") as? String).orEmpty() to (q?.get("to") as? String).orEmpty()
        val now = java.time.LocalTime.now().toString().take(5)
        val active = q != null && if (from <= to) now >= from && now < to else now >= from || now < to
        ok(mapOf("levels" to table("notification_levels"),
            "quiet" to q?.let { mapOf("active" to active, "muted" to (it["muted"] == true), "from" to from, "to" to to) }))
    }
    route("POST", "$NOTIF/read") { c ->
        val ids = (c.fields["ids"] as? List<Any?>).orEmpty().map(::id)
        mine("notifications", c.user).filter { c.fields["all"] == true || id(it["id"]) in ids }.forEach { it["is_read"] = true }
        ok(counts(c.user))
    }
    route("DELETE", "$NOTIF/{id}") { c ->
        val gone = table("notifications").removeIf { id(it["id"]) == id(c.params["id"]) }
        if (gone) ok(null) else error(404, "NOT_FOUND")
    }

    // Libellés et tons des énumérations, par domaine, dans l'ordre de la table.
    route("GET", "api/v1/mobile/enums") { ok(table("enums").groupBy { it["domain"] as String }.mapValues { (_, v) -> v.map { it - "domain" } }) }

    // Boîte unifiée : les éléments de l'utilisateur et, par type, leur libellé et leur nombre.
    route("GET", "api/v1/mobile/todo") { c ->
        val items = mine("todo", c.user)
        val types = items.groupBy { (it["type"] as? String) ?: "autre" }
            .map { (k, v) -> mapOf("key" to k, "label" to (v.first()["type_label"] ?: k), "count" to v.size) }
        ok(mapOf("total" to items.size, "inbox_total" to items.size, "items" to items, "types" to types))
    }

    // Décision sur un élément : l'action servie par l'élément (son `path`), ses saisies obligatoires vérifiées ;
    // l'élément quitte la boîte et la décision est gardée (table todo_decisions).
    route("POST", "api/v1/mobile/todo/{id}/{action}") { c ->
        val item = mine("todo", c.user).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        stepUpRefusal(c)?.let { return@route it }
        val action = (item["actions"] as? List<Row>).orEmpty().firstOrNull { it["key"] == c.params["action"] }
            ?: return@route error(404, "NOT_FOUND")
        val missing = (action["input_required"] as? List<String>).orEmpty().filter { (c.fields[it] as? String).isNullOrBlank() }
        if (missing.isNotEmpty()) return@route StandIn.Reply(422, mapOf("success" to false, "error" to mapOf("code" to "VALIDATION_ERROR",
            "message" to "Champs obligatoires manquants.", "fields" to missing.associateWith { listOf("Obligatoire.") })))
        table("todo").remove(item)
        insert("todo_decisions", mapOf("todo_id" to item["id"], "action" to action["key"], "user_id" to c.user?.get("id")) + c.fields)
        ok(null)
    }
    route("GET", "api/v1/mobile/todo/{id}/attachments/{att}") { c ->
        val item = mine("todo", c.user).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        (item["attachments"] as? List<Row>).orEmpty().firstOrNull { id(it["id"]) == id(c.params["att"]) }
            ?.let { StandIn.Reply(200, "%PDF-1.4 ${it["name"]}".toByteArray()) } ?: error(404, "NOT_FOUND")
    }

    // Mode vie privée du suivi de position : pause voulue par l'utilisateur, toujours ou hors de ses heures de travail.
    fun privacyOf(user: Row?): Row = table("location_privacy").firstOrNull { id(it["user_id"]) == id(user?.get("id")) }
        ?: insert("location_privacy", mapOf("user_id" to user?.get("id"), "enabled" to false, "scope" to "always",
            "working_hours" to mapOf("restrict" to false, "start" to "08:00", "end" to "18:00", "days" to "1,2,3,4,5")))
    fun privacyView(p: Row) = mapOf("available" to true, "enabled" to p["enabled"], "since" to p["since"], "scope" to p["scope"],
        "effective_now" to (p["enabled"] == true && p["scope"] == "always"), "working_hours" to p["working_hours"])
    route("GET", "api/v1/mobile/locations/privacy") { c -> ok(privacyView(privacyOf(c.user))) }
    route("PUT", "api/v1/mobile/locations/privacy") { c ->
        val on = c.fields["enabled"] as? Boolean ?: return@route error(422, "VALIDATION_ERROR", "enabled requis")
        val p = privacyOf(c.user)
        p["enabled"] = on
        p["since"] = if (on) java.time.OffsetDateTime.now().toString() else null
        (c.fields["scope"] as? String)?.let { p["scope"] = it }
        ok(privacyView(p))
    }
    // Points de position envoyés par lots : gardés par utilisateur (table locations), refusés quand l'organisation a fermé le suivi.
    route("POST", "api/v1/mobile/locations") { c ->
        if (table("tracking").firstOrNull()?.get("enabled") != true) return@route error(403, "TRACKING_DISABLED", "Suivi désactivé")
        val points = (c.fields["points"] as? List<Map<String, Any?>>).orEmpty()
        points.forEach { insert("locations", it + mapOf("user_id" to c.user?.get("id"), "device" to c.fields["device"], "source" to c.fields["source"])) }
        ok(mapOf("stored" to points.size))
    }

    // Évènements dont le début tombe dans [from, to] (dates ISO, comparées sur AAAA-MM-JJ).
    route("GET", "api/v1/mobile/planning") { c ->
        val from = c.query["from"].orEmpty()
        val to = c.query["to"] ?: "9999-12-31"
        val events = mine("planning_events", c.user)
            .filter { ((it["start"] as? String)?.take(10) ?: "") in from..to }
            .sortedBy { it["start"] as? String }
        ok(mapOf("from" to c.query["from"], "to" to c.query["to"], "has_employee" to (c.user?.get("employee_uuid") != null), "events" to events))
    }
}
