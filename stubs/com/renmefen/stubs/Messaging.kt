// Messagerie (ui/messaging/MessagingRepository) : conversations, fil paginé, envoi, lecture, archivage,
// conversations directes et de groupe, collègues, entités liées (projets, affaires, appels d'offres) et dossiers GED.
package com.renmefen.stubs

import java.time.OffsetDateTime

private const val MSG = "api/v1/mobile/messaging"

@Suppress("UNCHECKED_CAST")
fun StandIn.messagingRoutes() {
    fun userName(u: Map<String, Any?>?) = listOfNotNull(u?.get("first_name"), u?.get("last_name")).joinToString(" ").ifBlank { u?.get("name") as? String }
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun conv(c: StandIn.Call) = find("conversations", "uuid", c.params["uuid"])
    fun members(r: Row) = (r["participants"] as? List<Map<String, Any?>>).orEmpty()
    fun isMember(r: Row, user: Row?) = members(r).any { id(it["id"]) == id(user?.get("id")) }
    fun thread(uuid: String?) = table("messages").filter { it["conversation_uuid"] == uuid }.sortedBy { id(it["id"]) }
    // Non-lus : messages des autres après le dernier lu par l'utilisateur.
    fun unread(r: Row, user: Row?): Int {
        val last = id((r["read_by"] as? Map<String, Any?>)?.get(id(user?.get("id")).toString())) ?: 0L
        return thread(r["uuid"] as String?).count { id(it["id"])!! > last && id((it["sender"] as? Map<String, Any?>)?.get("id")) != id(user?.get("id")) }
    }
    fun view(r: Row, user: Row?): Map<String, Any?> {
        val last = thread(r["uuid"] as String?).lastOrNull()
        // Une conversation directe porte, pour chacun, le nom de l'autre participant.
        val other = members(r).firstOrNull { id(it["id"]) != id(user?.get("id")) }?.get("name")
        return r.filterKeys { it != "read_by" } + mapOf(
            "title" to (r["title"] ?: other.takeIf { r["type"] == "direct" }),
            "unread_count" to unread(r, user),
            "last_message" to last?.let { mapOf("id" to it["id"], "sender_name" to (it["sender"] as? Map<String, Any?>)?.get("name"),
                "preview" to it["content"], "type" to it["type"]) },
            "last_message_at" to (last?.get("created_at") ?: r["last_message_at"]),
        )
    }
    fun markRead(r: Row, user: Row?) {
        val last = thread(r["uuid"] as String?).lastOrNull()?.get("id") ?: return
        (r.getOrPut("read_by") { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>)[id(user?.get("id")).toString()] = last
    }
    fun mine(user: Row?) = table("conversations").filter { isMember(it, user) }
    fun newConv(type: String, fields: Map<String, Any?>, people: List<Row?>): Row =
        insert("conversations", fields + mapOf("type" to type, "is_archived" to false,
            "participants" to people.filterNotNull().map { mapOf("id" to id(it["id"]), "name" to userName(it), "role" to null) }))

    route("GET", "$MSG/conversations") { c ->
        val q = c.query["q"]
        val archived = c.query["archived"] == "1"
        val list = mine(c.user)
            .filter { archived || it["is_archived"] != true }
            .filter { q.isNullOrBlank() || listOf(it["title"], it["name"]).any { t -> (t as? String)?.contains(q, true) == true } ||
                members(it).any { p -> (p["name"] as? String)?.contains(q, true) == true } }
            .map { view(it, c.user) }
            .sortedByDescending { it["last_message_at"] as? String ?: "" }
        ok(mapOf("conversations" to list, "unread_total" to mine(c.user).sumOf { unread(it, c.user) }))
    }
    route("GET", "$MSG/conversations/{uuid}") { c -> conv(c)?.let { ok(view(it, c.user)) } ?: error(404, "NOT_FOUND") }
    route("GET", "$MSG/conversations/{uuid}/messages") { c ->
        val r = conv(c) ?: return@route error(404, "NOT_FOUND")
        val all = thread(r["uuid"] as String)
        val before = id(c.query["before_id"]); val after = id(c.query["after_id"])
        val page = when {
            before != null -> all.filter { id(it["id"])!! < before }.takeLast(30)
            after != null -> all.filter { id(it["id"])!! > after }
            else -> all.takeLast(30)
        }
        if (c.query["read"] == "1") markRead(r, c.user)
        ok(mapOf("messages" to page))
    }
    route("POST", "$MSG/conversations/{uuid}/messages") { c ->
        val r = conv(c) ?: return@route error(404, "NOT_FOUND")
        val media = (c.fields["media_ids"] as? List<Any?>).orEmpty().mapNotNull { m -> find("ged_files", "id", id(m)?.toString()) }
        for (f in media) c.fields["folder_id"]?.let { f["folder_id"] = it }
        val msg = insert("messages", mapOf(
            "conversation_uuid" to r["uuid"], "type" to "message", "content" to c.fields["content"],
            "sender" to mapOf("id" to id(c.user?.get("id")), "name" to userName(c.user)),
            "created_at" to OffsetDateTime.now().toString(),
            "attachments" to media.map { f -> mapOf("id" to f["id"], "type" to "file", "media_uuid" to f["uuid"],
                "name" to (f["original_filename"] ?: f["filename"]), "mime_type" to f["mime_type"], "size" to f["size"],
                "is_image" to f["is_image"], "inline_url" to f["inline_url"], "download_url" to f["download_url"], "thumb_url" to f["thumb_url"]) },
        ))
        markRead(r, c.user)
        ok(msg)
    }
    route("POST", "$MSG/conversations/{uuid}/read") { c ->
        val r = conv(c) ?: return@route error(404, "NOT_FOUND")
        markRead(r, c.user)
        ok(mapOf("unread_total" to mine(c.user).sumOf { unread(it, c.user) }))
    }
    route("POST", "$MSG/conversations/{uuid}/archive") { c ->
        val r = conv(c) ?: return@route error(404, "NOT_FOUND")
        r["is_archived"] = c.fields["archived"] != false
        ok(null)
    }
    route("GET", "$MSG/conversations/{uuid}/folders") { c ->
        val r = conv(c) ?: return@route error(404, "NOT_FOUND")
        val linked = r["linked"] as? Map<String, Any?>
        val folders = table("ged_folders").filter { linked != null && it["entity_uuid"] == linked["uuid"] }
        ok(mapOf("root_id" to folders.firstOrNull { it["parent_id"] == null }?.get("id"), "folders" to folders, "linked" to linked))
    }
    route("POST", "$MSG/conversations/direct") { c ->
        val other = find("users", "id", id(c.fields["user_id"])?.toString()) ?: return@route error(404, "NOT_FOUND")
        val existing = mine(c.user).firstOrNull { it["type"] == "direct" && isMember(it, other) }
        ok(view(existing ?: newConv("direct", emptyMap(), listOf(c.user, other)), c.user))
    }
    route("POST", "$MSG/conversations/group") { c ->
        val people = (c.fields["user_ids"] as? List<Any?>).orEmpty().map { find("users", "id", id(it)?.toString()) }
        ok(view(newConv("group", mapOf("name" to c.fields["name"], "title" to c.fields["name"], "description" to c.fields["description"]),
            listOf(c.user) + people), c.user))
    }
    route("GET", "$MSG/users") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("users" to table("users").filter { id(it["id"]) != id(c.user?.get("id")) }
            .map { mapOf("id" to id(it["id"]), "name" to userName(it), "email" to it["email"]) }
            .filter { q.isBlank() || (it["name"] as String?).orEmpty().contains(q, true) || (it["email"] as String?).orEmpty().contains(q, true) }))
    }
    // Entités liées : table projects / affaires / appels_offres ; la conversation est celle dont `linked.uuid` est l'entité.
    route("GET", "$MSG/linked") { c ->
        val type = c.query["type"].orEmpty()
        ok(mapOf("items" to table(type).map { e ->
            val cv = table("conversations").firstOrNull { (it["linked"] as? Map<String, Any?>)?.get("uuid") == e["uuid"] }
            mapOf("uuid" to e["uuid"], "code" to (e["code"] ?: e["reference"]), "name" to (e["name"] ?: e["title"]), "status" to e["status"],
                "conversation_uuid" to cv?.get("uuid"), "unread_count" to (cv?.let { unread(it, c.user) } ?: 0),
                "last_message_at" to cv?.let { view(it, c.user)["last_message_at"] })
        }))
    }
    route("POST", "$MSG/linked/{type}/{uuid}") { c ->
        val type = c.params["type"]!!
        val tableName = mapOf("project" to "projects", "affaire" to "affaires", "appel_offre" to "appels_offres")[type] ?: type
        val e = find(tableName, "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val existing = table("conversations").firstOrNull { (it["linked"] as? Map<String, Any?>)?.get("uuid") == e["uuid"] }
        val r = existing ?: newConv("group", mapOf("title" to (e["name"] ?: e["title"]), "linked" to mapOf("type" to type,
            "uuid" to e["uuid"], "code" to (e["code"] ?: e["reference"]), "name" to (e["name"] ?: e["title"]))), listOf(c.user))
        if (!isMember(r, c.user)) (r["participants"] as MutableList<Any?>).add(mapOf("id" to id(c.user?.get("id")), "name" to userName(c.user), "role" to null))
        ok(view(r, c.user))
    }
}
