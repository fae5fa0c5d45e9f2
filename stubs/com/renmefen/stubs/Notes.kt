// Notes personnelles (ui/notes/NotesRepository, panneau NotesPane) : liste par onglet et recherche, lecture,
// création, modification, épinglage, archivage et suppression. Table : notes.
package com.renmefen.stubs

import java.time.OffsetDateTime

private const val NOTES = "api/v1/mobile/notes"

fun StandIn.notesRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun isMine(n: Row, user: Row?) = id(n["user_id"]) == id(user?.get("id"))
    fun view(n: Row, user: Row?) = n + mapOf("is_mine" to isMine(n, user), "can_edit" to isMine(n, user))
    fun note(c: StandIn.Call) = find("notes", "id", c.params["id"])?.takeIf { isMine(it, c.user) }
    fun touch(n: Row, fields: Map<String, Any?>): Row = n.apply { putAll(fields); put("updated_at", OffsetDateTime.now().toString()) }

    route("GET", NOTES) { c ->
        val q = c.query["search"]
        val rows = table("notes").filter { isMine(it, c.user) }.filter { n ->
            when (c.query["tab"]) {
                "pinned" -> n["is_pinned"] == true && n["is_archived"] != true
                "archived" -> n["is_archived"] == true
                "shared" -> false
                else -> n["is_archived"] != true
            }
        }.filter { n -> q.isNullOrBlank() || listOf(n["title"], n["content"]).any { (it as? String)?.contains(q, true) == true } }
            .sortedWith(compareByDescending<Row> { it["is_pinned"] == true }.thenByDescending { it["updated_at"] as? String })
        ok(mapOf("notes" to rows.map { view(it, c.user) }))
    }
    route("GET", "$NOTES/{id}") { c -> note(c)?.let { ok(mapOf("note" to view(it, c.user))) } ?: error(404, "NOT_FOUND") }
    route("POST", NOTES) { c ->
        val now = OffsetDateTime.now().toString()
        val n = insert("notes", c.fields + mapOf("user_id" to c.user?.get("id"), "is_archived" to false, "created_at" to now, "updated_at" to now))
        ok(mapOf("note" to view(n, c.user)))
    }
    route("PATCH", "$NOTES/{id}") { c ->
        note(c)?.let { ok(mapOf("note" to view(touch(it, c.fields - "expected_updated_at"), c.user))) } ?: error(404, "NOT_FOUND")
    }
    route("POST", "$NOTES/{id}/pin") { c ->
        note(c)?.let { n -> ok(mapOf("note" to view(touch(n, mapOf("is_pinned" to (c.fields["is_pinned"] ?: (n["is_pinned"] != true)))), c.user))) }
            ?: error(404, "NOT_FOUND")
    }
    route("POST", "$NOTES/{id}/archive") { c ->
        note(c)?.let { n -> ok(mapOf("note" to view(touch(n, mapOf("is_archived" to (c.fields["is_archived"] ?: (n["is_archived"] != true)))), c.user))) }
            ?: error(404, "NOT_FOUND")
    }
    route("DELETE", "$NOTES/{id}") { c ->
        val n = note(c) ?: return@route error(404, "NOT_FOUND")
        table("notes").remove(n)
        ok(null)
    }
}
