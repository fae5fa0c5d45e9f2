// Temps et agenda : suivi des heures (ui/timesheets : semaine, lignes, pointages, lignes détectées, historique,
// validation d'équipe) et agenda personnel (ui/agenda). Tables : ts_weeks, ts_entries, ts_suggestions, ts_presences,
// ts_projects, ts_affaires, agenda_events.
package com.renmefen.stubs

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Registers in-memory HTTP routes for weekly timesheets and a personal agenda, reading and
 * mutating rows of the receiver's named tables. Weeks are keyed by user and Monday and are created
 * on first read by weekRow. Each entry write, submission and suggestion acceptance answers with
 * the view rebuilt by week(), which derives daily totals, overtime above 35 hours and permission
 * flags from whether the caller owns the week. Entry writes are refused once the target week is
 * submitted or approved. Submit moves the caller's own non-empty week and its entries to
 * submitted, while approve and reject act only on other users' submitted weeks. Agenda routes see
 * events owned by the caller or by no one, split upcoming from past by comparing start_at strings
 * with the current instant, and paginate 40 per page by default; the presence refresh routes
 * return fixed payloads without changing any table.
 */
private const val TS = "api/v1/mobile/timesheets"
private const val AGENDA = "api/v1/mobile/agenda/events"
private const val WEEKLY_THRESHOLD = 35.0

@Suppress("UNCHECKED_CAST")
fun StandIn.timeRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun me(c: StandIn.Call) = id(c.user?.get("id"))
    fun userName(uid: Long?) = table("users").firstOrNull { id(it["id"]) == uid }
        ?.let { listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") }
    val labels = mapOf("draft" to "Brouillon", "submitted" to "Soumise", "approved" to "Validée", "rejected" to "Refusée")
    fun invalid(field: String, message: String) = StandIn.Reply(422, mapOf("success" to false, "message" to message,
        "errors" to mapOf(field to listOf(message)), "error" to mapOf("code" to "VALIDATION", "message" to message)))

    // ---- Semaines : une ligne ts_weeks par (utilisateur, lundi), créée à la première lecture.
    fun monday(date: String?) = (date?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: LocalDate.now())
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun weekRow(uid: Long?, date: String?): Row {
        val start = monday(date).toString()
        return table("ts_weeks").firstOrNull { id(it["user_id"]) == uid && it["week_start"] == start }
            ?: insert("ts_weeks", mapOf("user_id" to uid, "week_start" to start, "status" to "draft"))
    }
    fun entriesOf(w: Row) = table("ts_entries").filter { id(it["week_id"]) == id(w["id"]) }
    fun total(w: Row) = entriesOf(w).sumOf { num(it["hours"]) ?: 0.0 }
    fun week(w: Row, viewer: Long?): Map<String, Any?> {
        val start = LocalDate.parse(w["week_start"] as String)
        val status = w["status"] as String
        val mine = id(w["user_id"]) == viewer
        val editable = status == "draft" || status == "rejected"
        val entries = entriesOf(w)
        val days = (0L..6L).map { d ->
            val day = start.plusDays(d)
            val list = entries.filter { it["date"] == day.toString() }
            mapOf("date" to day.toString(),
                "label" to day.format(DateTimeFormatter.ofPattern("EEE d", Locale.FRENCH)).replaceFirstChar { it.uppercase() },
                "is_today" to (day == LocalDate.now()), "is_weekend" to (d >= 5),
                "hours" to list.sumOf { num(it["hours"]) ?: 0.0 }, "entries" to list)
        }
        val t = total(w)
        return mapOf("week_id" to w["id"], "week_start" to start.toString(), "week_end" to start.plusDays(6).toString(),
            "week_number" to start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "total_hours" to t,
            "overtime_hours" to maxOf(0.0, t - WEEKLY_THRESHOLD), "status" to status, "status_label" to labels[status],
            "is_draft" to (status == "draft"), "can_submit" to (mine && editable && entries.isNotEmpty()),
            "review_comment" to w["review_comment"], "days" to days, "user_id" to w["user_id"], "user_name" to userName(id(w["user_id"])),
            "can_review" to (!mine && status == "submitted"), "is_editable" to (mine && editable),
            "submitted_at_iso" to w["submitted_at"],
            "can" to mapOf("submit" to (mine && editable && entries.isNotEmpty()), "approve" to (!mine && status == "submitted"),
                "reject" to (!mine && status == "submitted")))
    }
    fun summary(w: Row) = mapOf("id" to w["id"], "week_start" to w["week_start"],
        "week_end" to LocalDate.parse(w["week_start"] as String).plusDays(6).toString(),
        "week_number" to LocalDate.parse(w["week_start"] as String).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
        "total_hours" to total(w), "overtime_hours" to maxOf(0.0, total(w) - WEEKLY_THRESHOLD), "status" to w["status"],
        "status_label" to labels[w["status"]], "entries_count" to entriesOf(w).size, "submitted_at" to w["submitted_at"],
        "review_comment" to w["review_comment"], "user_id" to w["user_id"], "user_name" to userName(id(w["user_id"])))
    fun weekById(c: StandIn.Call) = table("ts_weeks").firstOrNull { id(it["id"]) == id(c.params["id"]) }

    route("GET", "$TS/week") { c -> ok(week(weekRow(me(c), c.query["date"]), me(c))) }
    route("GET", "$TS/weeks") { c ->
        val all = table("ts_weeks").filter { id(it["user_id"]) == me(c) && entriesOf(it).isNotEmpty() || id(it["user_id"]) == me(c) && it["status"] != "draft" }
            .sortedByDescending { it["week_start"] as String }
        ok(mapOf("items" to all.map(::summary), "meta" to mapOf("current_page" to 1, "last_page" to 1, "total" to all.size)))
    }
    route("GET", "$TS/weeks/{id}") { c -> weekById(c)?.let { ok(week(it, me(c))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$TS/weeks/{id}/submit") { c ->
        val w = weekById(c)?.takeIf { id(it["user_id"]) == me(c) } ?: return@route error(404, "NOT_FOUND")
        if (entriesOf(w).isEmpty()) return@route error(422, "EMPTY_WEEK", "La semaine ne contient aucune heure.")
        w["status"] = "submitted"; w["submitted_at"] = Instant.now().toString()
        entriesOf(w).forEach { it["status"] = "submitted" }
        ok(week(w, me(c)))
    }
    // Validation par le responsable : les semaines soumises des autres.
    fun review(c: StandIn.Call, status: String): StandIn.Reply {
        val w = weekById(c)?.takeIf { id(it["user_id"]) != me(c) } ?: return error(404, "NOT_FOUND")
        if (w["status"] != "submitted") return error(422, "NOT_SUBMITTED", "Cette semaine n'est pas en attente de validation.")
        w["status"] = status; w["review_comment"] = c.fields["review_comment"]; w["reviewed_by"] = me(c)
        // Les lignes suivent le statut de la semaine ; le compte est celui des lignes d'affaire.
        entriesOf(w).forEach { it["status"] = status }
        return ok(mapOf("status" to status, "affaire_entries_updated" to entriesOf(w).count { it["entry_type"] == "affaire" }, "project_entries_updated" to 0))
    }
    route("POST", "$TS/weeks/{id}/approve") { c -> review(c, "approved") }
    route("POST", "$TS/weeks/{id}/reject") { c -> review(c, "rejected") }
    route("POST", "$TS/weeks/{id}/presences/refresh") { c -> weekById(c)?.let { ok(mapOf("enabled" to true, "detected" to 0, "week_start" to it["week_start"])) } ?: error(404, "NOT_FOUND") }

    // ---- Lignes de temps : la réponse est la semaine de la ligne.
    fun saveEntry(c: StandIn.Call, row: Row?): StandIn.Reply {
        val f = c.fields
        val hours = num(f["hours"]) ?: 0.0
        if (hours <= 0.0) return invalid("hours", "La durée doit être supérieure à zéro.")
        if (hours > 24.0) return invalid("hours", "Une journée ne peut dépasser 24 heures.")
        val w = weekRow(me(c), f["date"] as? String)
        if (w["status"] == "submitted" || w["status"] == "approved") return error(422, "WEEK_LOCKED", "La semaine est déjà soumise.")
        val project = table("ts_projects").firstOrNull { id(it["id"]) == id(f["project_id"]) }
        val affaire = table("ts_affaires").firstOrNull { id(it["id"]) == id(f["affaire_id"]) }
        val values = f + mapOf("week_id" to w["id"], "status" to "draft",
            "label" to (affaire?.let { listOfNotNull(it["code"], it["name"]).joinToString(" · ") }
                ?: project?.let { listOfNotNull(it["code"], it["name"]).joinToString(" · ") } ?: f["description"]))
        if (row == null) insert("ts_entries", values) else row.putAll(values)
        return ok(week(w, me(c)))
    }
    fun entry(c: StandIn.Call) = table("ts_entries").firstOrNull { id(it["id"]) == id(c.params["id"]) }
        ?.takeIf { e -> table("ts_weeks").any { id(it["id"]) == id(e["week_id"]) && id(it["user_id"]) == me(c) } }
    route("POST", "$TS/entries") { c -> saveEntry(c, null) }
    route("PUT", "$TS/entries/{id}") { c -> entry(c)?.let { saveEntry(c, it) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$TS/entries/{id}") { c ->
        val e = entry(c) ?: return@route error(404, "NOT_FOUND")
        table("ts_entries").remove(e)
        ok(week(table("ts_weeks").first { id(it["id"]) == id(e["week_id"]) }, me(c)))
    }
    route("GET", "$TS/options") {
        ok(mapOf("entry_types" to listOf(mapOf("code" to "project", "label" to "Projet"), mapOf("code" to "affaire", "label" to "Affaire"),
            mapOf("code" to "internal", "label" to "Interne")),
            "projects" to table("ts_projects"), "affaires" to table("ts_affaires"),
            "rules" to mapOf("min_hours" to 0.25, "max_hours" to 12.0, "weekly_threshold" to WEEKLY_THRESHOLD, "default_hours" to 7.0)))
    }

    // ---- Pointages du jour et lignes détectées (ts_suggestions : user_id, date, affaire, arrived_at, left_at, status).
    route("GET", "$TS/presences") { c ->
        ok(mapOf("enabled" to true, "date" to c.query["date"],
            "presences" to table("ts_presences").filter { id(it["user_id"]) == me(c) && it["date"] == c.query["date"] }))
    }
    route("POST", "$TS/presences/refresh") { ok(mapOf("refreshed" to true)) }
    fun pending(uid: Long?) = table("ts_suggestions").filter { id(it["user_id"]) == uid && (it["status"] ?: "pending") == "pending" }
    route("GET", "$TS/suggestions") { c ->
        val start = monday(c.query["week_start"]).toString()
        val end = LocalDate.parse(start).plusDays(6).toString()
        ok(mapOf("enabled" to true, "week_start" to start, "suggestions" to pending(me(c)).filter { (it["date"] as String) in start..end }))
    }
    route("POST", "$TS/suggestions/{id}/accept") { c ->
        val s = table("ts_suggestions").firstOrNull { id(it["id"]) == id(c.params["id"]) && (it["status"] ?: "pending") == "pending" }
            ?: return@route error(404, "NOT_FOUND")
        val w = weekRow(id(s["user_id"]), s["date"] as String)
        insert("ts_entries", mapOf("week_id" to w["id"], "date" to s["date"], "entry_type" to "affaire", "affaire_id" to s["affaire_id"],
            "hours" to (num(c.fields["hours"]) ?: s["suggested_hours"]), "description" to (c.fields["description"] ?: s["label"]),
            "label" to listOfNotNull(s["affaire_code"], s["affaire_name"]).joinToString(" · "), "status" to "draft",
            "start_time" to (s["arrived_at"] as? String)?.let { it.substringAfter('T').take(5) },
            "end_time" to (s["left_at"] as? String)?.let { it.substringAfter('T').take(5) }))
        s["status"] = "accepted"
        ok(week(w, me(c)))
    }
    route("POST", "$TS/suggestions/{id}/reject") { c ->
        table("ts_suggestions").firstOrNull { id(it["id"]) == id(c.params["id"]) }?.let { it["status"] = "rejected"; ok(null) } ?: error(404, "NOT_FOUND")
    }

    // ---- Équipe : pointages et semaines soumises des autres collaborateurs.
    route("GET", "$TS/team/presences") { c ->
        ok(mapOf("enabled" to true, "presences" to table("ts_suggestions")
            .filter { id(it["user_id"]) != me(c) && (it["status"] ?: "pending") == "pending" }
            .map { it + mapOf("user_name" to (it["user_name"] ?: userName(id(it["user_id"])))) }))
    }
    route("GET", "$TS/team/weeks") { c ->
        ok(mapOf("weeks" to table("ts_weeks").filter { w ->
            id(w["user_id"]) != me(c) && w["status"] != "draft" &&
                // Sans statut demandé : les semaines soumises, en attente de décision ; « all » : toutes (hors brouillons).
                (c.query["status"]?.takeIf { it.isNotBlank() } ?: "submitted").let { it == "all" || w["status"] == it } &&
                (c.query["user_id"].isNullOrBlank() || id(w["user_id"]) == id(c.query["user_id"])) &&
                (c.query["week_start"].isNullOrBlank() || w["week_start"] == c.query["week_start"])
        }.map(::summary)))
    }

    // ---- Agenda : mes évènements à venir (ou passés avec scope=past), par date de début.
    fun event(r: Row): Row = r.apply {
        put("organizer", mapOf("name" to (r["organizer_name"] ?: userName(id(r["user_id"]))),
            "email" to (r["organizer_email"] ?: table("users").firstOrNull { id(it["id"]) == id(r["user_id"]) }?.get("email"))))
        put("attendees_count", (r["attendees"] as? List<*>)?.size ?: 0)
        put("can", mapOf("create" to true, "update" to true, "delete" to true))
    }
    fun mineEvents(c: StandIn.Call) = table("agenda_events").filter { id(it["user_id"]) == me(c) || it["user_id"] == null }
    route("GET", AGENDA) { c ->
        val now = Instant.now().toString()
        val past = c.query["scope"] == "past"
        val q = c.query["search"]
        val scoped = mineEvents(c).filter { ((it["start_at"] as? String ?: "") < now) == past }
            .filter { r -> q.isNullOrBlank() || listOf(r["title"], r["location"], r["description"]).any { (it as? String)?.contains(q, true) == true } }
        val all = scoped.filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }
            .sortedWith(if (past) compareByDescending { it["start_at"] as? String } else compareBy { it["start_at"] as? String })
        val per = c.query["per_page"]?.toIntOrNull() ?: 40
        val page = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        ok(mapOf("items" to all.drop((page - 1) * per).take(per).map(::event),
            "meta" to mapOf("current_page" to page, "last_page" to last, "total" to all.size, "per_page" to per, "has_more" to (page < last)),
            "facets" to mapOf("status" to scoped.groupingBy { it["status"] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }
                .map { (k, n) -> mapOf("key" to k, "count" to n) }),
            "can" to mapOf("create" to true)))
    }
    route("GET", "$AGENDA/{uuid}") { c -> mineEvents(c).firstOrNull { it["uuid"] == c.params["uuid"] }?.let { ok(event(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", AGENDA) { c ->
        if ((c.fields["title"] as? String).isNullOrBlank()) return@route invalid("title", "Le titre est obligatoire.")
        val start = c.fields["start_at"] as? String
        val end = c.fields["end_at"] as? String
        if (start != null && end != null && end < start) return@route invalid("end_at", "La fin doit suivre le début.")
        ok(mapOf("uuid" to insert("agenda_events", c.fields + mapOf("user_id" to me(c), "status" to "confirmed"))["uuid"]))
    }
    route("PATCH", "$AGENDA/{uuid}") { c ->
        val e = mineEvents(c).firstOrNull { it["uuid"] == c.params["uuid"] } ?: return@route error(404, "NOT_FOUND")
        if (c.fields.containsKey("title") && (c.fields["title"] as? String).isNullOrBlank()) return@route invalid("title", "Le titre est obligatoire.")
        e.putAll(c.fields)
        ok(event(e))
    }
    route("DELETE", "$AGENDA/{uuid}") { c ->
        val e = mineEvents(c).firstOrNull { it["uuid"] == c.params["uuid"] } ?: return@route error(404, "NOT_FOUND")
        table("agenda_events").remove(e)
        ok(null)
    }
}
