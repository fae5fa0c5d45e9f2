// Boîte mail (ui/communication/CommunicationRepository) : dossiers, boîte de réception paginée, actions groupées,
// relève, fiche et corps d'un mail, lecture, classement, rattachements, rédaction (brouillons à valider),
// brouillons IA, comptes e-mail et campagnes. Les réponses « IA » ne sont rendues que si l'enregistrement les porte.
package com.renmefen.stubs

import java.time.OffsetDateTime

/**
 * Registers the mail routes on StandIn. Handlers read rows through table and find, set fields
 * directly on the rows they get back, and answer with ok or with error codes 404, 409 or 422.
 * Lists go through the local page helper, which slices rows by page and per_page (30 by default)
 * and reports last_page as at least 1.
 */
private const val COM = "api/v1/mobile/communication"

@Suppress("UNCHECKED_CAST")
fun StandIn.communicationRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun mail(c: StandIn.Call) = find("mails", "uuid", c.params["uuid"])
    fun page(rows: List<Map<String, Any?>>, c: StandIn.Call): Map<String, Any?> {
        val per = c.query["per_page"]?.toIntOrNull() ?: 30
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (rows.size + per - 1) / per)
        return mapOf("items" to rows.drop((p - 1) * per).take(per),
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to rows.size, "per_page" to per))
    }
    fun links(m: Row) = (m.getOrPut("links") { mutableListOf<Any?>() } as MutableList<Map<String, Any?>>)
    fun search(q: String?, vararg v: Any?) = q.isNullOrBlank() || v.any { (it as? String)?.contains(q, true) == true }

    route("GET", "$COM/folders") { _ ->
        val mails = table("mails")
        val names = (table("mail_folders").map { it["name"] as String } + mails.mapNotNull { it["folder"] as? String }).distinct()
        ok(mapOf("total" to mails.size, "unread" to mails.count { it["is_read"] != true },
            "folders" to names.map { n -> mapOf("id" to find("mail_folders", "name", n)?.get("id"), "name" to n,
                "count" to mails.count { it["folder"] == n }, "unread" to mails.count { it["folder"] == n && it["is_read"] != true }) }))
    }
    route("GET", "$COM/inbox") { c ->
        val folders = c.query["folder"]?.split(',')?.filter { it.isNotBlank() }
            ?: c.query["folder_id"]?.split(',')?.mapNotNull { f -> find("mail_folders", "id", f)?.get("name") as? String }
        val rows = table("mails")
            .filter { folders.isNullOrEmpty() || it["folder"] in folders }
            .filter { c.query["unread"] != "1" || it["is_read"] != true }
            .filter { search(c.query["search"], it["subject"], it["from_name"], it["from_email"], it["excerpt"], it["text"]) }
            .sortedByDescending { it["received_at"] as? String ?: "" }
            .map { it.filterKeys { k -> k !in setOf("html", "text", "links", "attachments", "suggested_reply", "ai_folder") } +
                mapOf("attachments_count" to (it["attachments"] as? List<*>)?.size) }
        ok(page(rows, c))
    }
    route("POST", "$COM/inbox/bulk") { c ->
        val found = (c.fields["uuids"] as? List<String>).orEmpty().mapNotNull { find("mails", "uuid", it) }
        for (m in found) when (c.fields["action"]) {
            "read" -> m["is_read"] = true
            "unread" -> m["is_read"] = false
            "folder" -> m["folder"] = c.fields["folder"]
        }
        ok(mapOf("count" to found.size))
    }
    // Relève : aucun serveur de messagerie ici, donc rien d'importé.
    route("POST", "$COM/sync") { _ -> ok(mapOf("accounts" to table("mail_accounts").count { it["is_active"] == true }, "imported" to 0, "errors" to emptyList<String>())) }
    route("GET", "$COM/inbox/{uuid}") { c -> mail(c)?.let { ok(it.filterKeys { k -> k !in setOf("html", "text", "suggested_reply", "ai_folder") }) } ?: error(404, "NOT_FOUND") }
    route("GET", "$COM/inbox/{uuid}/body") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        val images = c.query["images"] == "1"
        ok(mapOf("uuid" to m["uuid"], "html" to m["html"], "text" to (m["text"] ?: m["excerpt"]),
            "remote_images" to (m["remote_images"] == true), "images_shown" to images, "truncated" to false))
    }
    route("POST", "$COM/inbox/{uuid}/read") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        m["is_read"] = c.fields["read"] != false
        ok(mapOf("uuid" to m["uuid"], "read" to m["is_read"]))
    }
    route("POST", "$COM/inbox/{uuid}/refile") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        val folder = if (c.fields["use_ai"] == true) m["ai_folder"] ?: return@route error(422, "AI_UNAVAILABLE", "L'IA n'a pas trouvé de dossier pour cet e-mail.") else c.fields["folder"]
        m["folder"] = folder
        ok(mapOf("uuid" to m["uuid"], "folder" to folder, "report" to null))
    }
    route("POST", "$COM/inbox/{uuid}/suggest-reply") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        val reply = m["suggested_reply"] ?: return@route error(422, "AI_UNAVAILABLE", "L'IA n'a pas pu proposer de réponse.")
        ok(mapOf("reply" to reply, "tone" to c.fields["tone"]))
    }
    // Rattachables : clients, affaires, projets, tickets (tables du même nom au pluriel).
    route("GET", "$COM/linkable") { c ->
        val table = mapOf("customer" to "customers", "affaire" to "affaires", "project" to "projects", "ticket" to "tickets")[c.query["kind"]]
            ?: return@route ok(mapOf("results" to emptyList<Any>()))
        ok(mapOf("results" to table(table).filter { search(c.query["q"], it["name"], it["title"], it["code"], it["reference"]) }
            .map { mapOf("id" to it["id"], "uuid" to it["uuid"], "label" to (it["name"] ?: it["title"]), "sub" to (it["code"] ?: it["reference"])) }))
    }
    route("POST", "$COM/inbox/{uuid}/link") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        val kind = c.fields["kind"] as? String
        val module = mapOf("customer" to "customers", "affaire" to "affaires", "project" to "projects", "ticket" to "tickets")[kind]
            ?: return@route error(422, "VALIDATION_ERROR")
        val e = find(module, "id", id(c.fields["id"])?.toString()) ?: return@route error(404, "NOT_FOUND")
        val l = links(m)
        l.add(mapOf("link_id" to ((l.mapNotNull { id(it["link_id"]) }.maxOrNull() ?: 0L) + 1), "kind" to kind, "module" to module,
            "type_label" to mapOf("customer" to "Client", "affaire" to "Affaire", "project" to "Projet", "ticket" to "Ticket")[kind],
            "label" to (e["name"] ?: e["title"]), "nav_uuid" to e["uuid"], "source" to "manual"))
        ok(mapOf("links" to l))
    }
    route("POST", "$COM/inbox/{uuid}/unlink") { c ->
        val m = mail(c) ?: return@route error(404, "NOT_FOUND")
        links(m).removeIf { id(it["link_id"]) == id(c.fields["link_id"]) }
        ok(mapOf("links" to links(m)))
    }
    // Rédaction : le message est déposé en brouillon à valider.
    route("POST", "$COM/drafts/compose") { c ->
        val refs = listOf("att_media", "forward_attachments", "att_documents").sumOf { (c.fields[it] as? List<*>)?.size ?: 0 }
        val d = insert("mail_drafts", mapOf("to_address" to c.fields["to_address"], "to_name" to c.fields["to_name"], "cc" to c.fields["cc"],
            "subject" to c.fields["subject"], "body_text" to c.fields["body_text"], "reason" to "Rédigé depuis l'application",
            "status" to "pending", "created_at" to OffsetDateTime.now().toString(),
            "reply_to_uuid" to c.fields["reply_to_uuid"], "forward_uuid" to c.fields["forward_uuid"]))
        ok(mapOf("id" to d["id"], "status" to d["status"], "attachments" to refs), mapOf("message" to "Brouillon déposé"))
    }
    route("GET", "$COM/drafts") { c ->
        val s = c.query["status"]
        ok(page(table("mail_drafts").filter { s.isNullOrBlank() || s == "all" || it["status"] == s }
            .sortedByDescending { it["created_at"] as? String ?: "" }, c))
    }
    route("GET", "$COM/drafts/{id}") { c -> find("mail_drafts", "id", c.params["id"])?.let { ok(it) } ?: error(404, "NOT_FOUND") }
    route("POST", "$COM/drafts/{id}/approve") { c ->
        val d = find("mail_drafts", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        if (d["status"] != "pending") return@route error(409, "CONFLICT")
        c.fields["subject"]?.let { d["subject"] = it }
        c.fields["body_text"]?.let { d["body_text"] = it }
        d["review_note"] = c.fields["note"]; d["status"] = "sent"
        ok(mapOf("id" to d["id"], "status" to d["status"]))
    }
    route("POST", "$COM/drafts/{id}/reject") { c ->
        val d = find("mail_drafts", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        d["review_note"] = c.fields["note"]; d["status"] = "rejected"
        ok(mapOf("id" to d["id"], "status" to d["status"]))
    }
    route("GET", "$COM/accounts") { _ -> ok(mapOf("items" to table("mail_accounts"))) }
    route("POST", "$COM/accounts/{id}/toggle") { c ->
        val a = find("mail_accounts", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        val field = c.fields["field"] as? String
        if (field !in setOf("is_active", "is_default")) return@route error(422, "VALIDATION_ERROR")
        if (field == "is_default" && c.fields["value"] == true) table("mail_accounts").forEach { it["is_default"] = false }
        a[field!!] = c.fields["value"] == true
        ok(mapOf("id" to a["id"], "is_active" to a["is_active"], "is_default" to a["is_default"]))
    }
    route("GET", "$COM/campaigns") { c ->
        ok(page(table("campaigns").filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }
            .filter { search(c.query["search"], it["name"], it["subject"]) }, c))
    }
    route("GET", "$COM/campaigns/{uuid}") { c -> find("campaigns", "uuid", c.params["uuid"])?.let { ok(it) } ?: error(404, "NOT_FOUND") }
}
