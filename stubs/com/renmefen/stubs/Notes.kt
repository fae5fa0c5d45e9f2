// Notes personnelles (ui/notes/NotesRepository, panneau NotesPane) : liste par onglet et recherche, lecture,
// création, modification, épinglage, archivage et suppression ; partages, commentaires, liste de contrôle et pièces
// jointes (le fichier envoyé est noté par nom, type et taille). Tables : notes, note_shares, note_comments,
// note_checklist, note_attachments.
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
        val rows = table("notes").filter { isMine(it, c.user) || c.query["tab"] == "shared" }.filter { n ->
            when (c.query["tab"]) {
                "pinned" -> n["is_pinned"] == true && n["is_archived"] != true
                "archived" -> n["is_archived"] == true
                "shared" -> table("note_shares").any { id(it["note_id"]) == id(n["id"]) && id(it["user_id"]) == id(c.user?.get("id")) }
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
    fun userName(uid: Any?) = table("users").firstOrNull { id(it["id"]) == id(uid) }?.let { listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") }
    route("GET", "$NOTES/users/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("users").filter { id(it["id"]) != id(c.user?.get("id")) }
            .map { mapOf("id" to it["id"], "name" to userName(it["id"]), "email" to it["email"]) }
            .filter { u -> q.isBlank() || listOf(u["name"], u["email"]).any { (it as? String)?.contains(q, true) == true } }))
    }
    fun children(name: String, c: StandIn.Call) = table(name).filter { id(it["note_id"]) == id(c.params["id"]) }
    route("GET", "$NOTES/{id}/shares") { c -> note(c)?.let { ok(mapOf("shares" to children("note_shares", c))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$NOTES/{id}/shares") { c ->
        note(c) ?: return@route error(404, "NOT_FOUND")
        val uid = id(c.fields["user_id"])
        val u = table("users").firstOrNull { id(it["id"]) == uid } ?: return@route error(422, "VALIDATION", "Utilisateur inconnu.")
        ok(mapOf("share" to insert("note_shares", mapOf("note_id" to id(c.params["id"]), "user_id" to uid, "user_name" to userName(uid),
            "user_email" to u["email"], "permission" to (c.fields["permission"] ?: "read")))))
    }
    route("DELETE", "$NOTES/{id}/shares/{sid}") { c ->
        if (note(c) != null && table("note_shares").removeIf { id(it["id"]) == id(c.params["sid"]) && id(it["note_id"]) == id(c.params["id"]) }) ok(null)
        else error(404, "NOT_FOUND")
    }
    route("GET", "$NOTES/{id}/comments") { c -> ok(mapOf("comments" to children("note_comments", c))) }
    route("POST", "$NOTES/{id}/comments") { c ->
        if ((c.fields["content"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Le commentaire est vide.")
        ok(mapOf("comment" to insert("note_comments", mapOf("note_id" to id(c.params["id"]), "content" to c.fields["content"],
            "user_id" to c.user?.get("id"), "user_name" to userName(c.user?.get("id")), "created_at" to OffsetDateTime.now().toString()))))
    }
    route("DELETE", "$NOTES/{id}/comments/{cid}") { c ->
        if (table("note_comments").removeIf { id(it["id"]) == id(c.params["cid"]) && id(it["user_id"]) == id(c.user?.get("id")) }) ok(null)
        else error(404, "NOT_FOUND")
    }
    route("GET", "$NOTES/{id}/checklist") { c -> ok(mapOf("items" to children("note_checklist", c).sortedBy { (it["sort_order"] as? Number)?.toInt() ?: 0 })) }
    route("POST", "$NOTES/{id}/checklist") { c ->
        val n = children("note_checklist", c).size
        ok(mapOf("item" to insert("note_checklist", mapOf("note_id" to id(c.params["id"]), "content" to c.fields["content"],
            "is_completed" to false, "sort_order" to n))))
    }
    route("PATCH", "$NOTES/{id}/checklist/{itemId}") { c ->
        val item = children("note_checklist", c).firstOrNull { id(it["id"]) == id(c.params["itemId"]) } ?: return@route error(404, "NOT_FOUND")
        c.fields.filterKeys { it == "content" || it == "is_completed" }.forEach { (k, v) -> item[k] = v }
        ok(mapOf("item" to item))
    }
    route("DELETE", "$NOTES/{id}/checklist/{itemId}") { c ->
        if (table("note_checklist").removeIf { id(it["id"]) == id(c.params["itemId"]) && id(it["note_id"]) == id(c.params["id"]) }) ok(null)
        else error(404, "NOT_FOUND")
    }
    route("GET", "$NOTES/{id}/attachments") { c -> note(c)?.let { ok(mapOf("items" to children("note_attachments", c))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$NOTES/{id}/attachments") { c ->
        note(c) ?: return@route error(404, "NOT_FOUND")
        val part = Regex("name=\"file\"; filename=\"([^\"]*)\"\r\n((?:[^\r\n]+\r\n)*)\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL).find(c.raw)
            ?: return@route error(422, "VALIDATION", "Aucun fichier reçu.")
        ok(mapOf("item" to insert("note_attachments", mapOf("note_id" to id(c.params["id"]), "filename" to part.groupValues[1],
            "mime" to Regex("Content-Type: ([^\r\n]+)").find(part.groupValues[2])?.groupValues?.get(1), "size" to part.groupValues[3].length))))
    }
}
