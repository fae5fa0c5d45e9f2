// Shell : centre de notifications (liste paginée par canal, lecture, suppression, compteurs), boîte « À valider »
// (ui/shell/TodoScreen) et planning personnel (ui/shell/PlanningScreen). Tables : notifications, todo, planning_events.
package com.renmefen.stubs

private const val NOTIF = "api/v1/mobile/notifications"
private const val NOTIF_PAGE = 20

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
    route("POST", "$NOTIF/read") { c ->
        val ids = (c.fields["ids"] as? List<Any?>).orEmpty().map(::id)
        mine("notifications", c.user).filter { c.fields["all"] == true || id(it["id"]) in ids }.forEach { it["is_read"] = true }
        ok(counts(c.user))
    }
    route("DELETE", "$NOTIF/{id}") { c ->
        val gone = table("notifications").removeIf { id(it["id"]) == id(c.params["id"]) }
        if (gone) ok(null) else error(404, "NOT_FOUND")
    }

    // Boîte unifiée : les éléments de l'utilisateur et, par type, leur libellé et leur nombre.
    route("GET", "api/v1/mobile/todo") { c ->
        val items = mine("todo", c.user)
        val types = items.groupBy { (it["type"] as? String) ?: "autre" }
            .map { (k, v) -> mapOf("key" to k, "label" to (v.first()["type_label"] ?: k), "count" to v.size) }
        ok(mapOf("total" to items.size, "inbox_total" to items.size, "items" to items, "types" to types))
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
