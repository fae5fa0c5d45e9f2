// Tickets (ui/tickets : TicketRepository) : liste, fiche et conversation, création, réponse, suppression d'un
// message, statut et priorité (notés dans l'historique), assignation, modification, suppression ; références, agents, clients et contacts.
package com.renmefen.stubs

private const val TKT = "api/v1/mobile/tickets"

/** Libellés des statuts d'un ticket, comme les écrans de tickets les donnent. */
internal val TICKET_STATUS = mapOf("new" to "Nouveau", "open" to "Ouvert", "pending" to "En attente", "on_hold" to "En pause", "resolved" to "Résolu", "closed" to "Fermé")
/** Libellés des priorités d'un ticket, comme les écrans de tickets les donnent. */
internal val TICKET_PRIORITY = mapOf("low" to "Basse", "normal" to "Normale", "medium" to "Moyenne", "high" to "Haute", "urgent" to "Urgente")

@Suppress("UNCHECKED_CAST")
fun StandIn.ticketsRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    // La fiche s'ouvre par uuid (routeKey de la liste) ou par id (création, liens).
    fun tkt(c: StandIn.Call) = table("tickets").firstOrNull { id(it["id"]) == id(c.params["id"]) || it["uuid"] == c.params["id"] }
    fun messages(r: Row) = r.getOrPut("messages") { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>
    // Champs calculés comme le serveur : client, droits, messages supprimables.
    fun derive(r: Row): Row {
        table("customers").firstOrNull { id(it["id"]) == id(r["customer_id"]) }?.let {
            r["customer"] = mapOf("id" to it["id"], "name" to it["name"], "email" to it["email"]); r["customer_name"] = it["name"]
        }
        r["can"] = mapOf("update" to true, "status" to true, "assign" to true, "delete" to true, "reply" to true)
        messages(r).forEach { it["can_delete"] = true }
        return r
    }
    fun result(r: Row) = ok(mapOf("id" to r["id"], "status" to r["status"], "priority" to r["priority"]))

    route("GET", "$TKT/meta") { ok(mapOf("departments" to emptyList<Any>(), "categories" to emptyList<Any>(), "slas" to emptyList<Any>())) }
    fun name(u: Map<String, Any?>) = "${u["first_name"]} ${u["last_name"]}"
    route("GET", "$TKT/agents") { ok(mapOf("agents" to table("users").map { mapOf("id" to it["id"], "name" to name(it)) })) }
    route("GET", "$TKT/customers/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("customers").filter { (it["name"] as? String)?.contains(q, true) == true }
            .map { mapOf("id" to it["id"], "uuid" to it["uuid"], "name" to it["name"], "email" to it["email"]) }))
    }
    route("GET", "$TKT/customers/{customer}/contacts") { c ->
        val cu = table("customers").firstOrNull { id(it["id"]) == id(c.params["customer"]) || it["uuid"] == c.params["customer"] }
        ok(mapOf("items" to (cu?.get("contacts") as? List<Any?>).orEmpty()))
    }
    route("GET", TKT) { c ->
        val q = c.query["search"]
        val all = table("tickets").map(::derive).filter { r ->
            (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) }) &&
                listOf("status", "priority").all { k -> c.query[k].isNullOrBlank() || r[k] == c.query[k] }
        }
        val per = c.query["per_page"]?.toIntOrNull() ?: 20
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        ok(mapOf("items" to all.drop((p - 1) * per).take(per), "can" to mapOf("create" to true),
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to all.size)))
    }
    route("GET", "$TKT/{id}") { c -> tkt(c)?.let { ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", TKT) { c ->
        val n = (table("tickets").mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
        val r = insert("tickets", c.fields + mapOf("id" to n, "number" to "T-%05d".format(n), "status" to "new",
            "created_at" to "2026-01-01T08:00:00Z", "messages" to mutableListOf<Any?>()))
        ok(mapOf("id" to r["id"], "number" to r["number"], "status" to r["status"]))
    }
    route("PATCH", "$TKT/{id}") { c -> tkt(c)?.let { it.putAll(c.fields); ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$TKT/{id}") { c -> val r = tkt(c); if (r != null && table("tickets").remove(r)) ok(null) else error(404, "NOT_FOUND") }
    // Un changement de statut ou de priorité est noté dans l'historique du ticket, par qui et quand, avec les libellés.
    fun change(c: StandIn.Call, field: String, label: String, labels: Map<String, String>): StandIn.Reply {
        val r = tkt(c) ?: return error(404, "NOT_FOUND")
        val old = r[field].let { labels[it] ?: it }
        r[field] = c.fields[field]
        (r.getOrPut("history") { mutableListOf<Any?>() } as MutableList<Any?>).add(0, mapOf("action" to "${field}_changed",
            "description" to "$label modifié(e)", "user" to c.user?.let(::name), "created_at" to java.time.OffsetDateTime.now().toString(),
            "changes" to listOf(mapOf("field" to field, "label" to label, "old" to old, "new" to r[field].let { labels[it] ?: it }))))
        return result(r)
    }
    route("POST", "$TKT/{id}/status") { c -> change(c, "status", "Statut", TICKET_STATUS) }
    route("POST", "$TKT/{id}/priority") { c -> change(c, "priority", "Priorité", TICKET_PRIORITY) }
    route("POST", "$TKT/{id}/assign") { c ->
        val r = tkt(c) ?: return@route error(404, "NOT_FOUND")
        r["assignee_name"] = table("users").firstOrNull { id(it["id"]) == id(c.fields["assigned_to"]) }?.let(::name)
        ok(mapOf("id" to r["id"], "assignee_name" to r["assignee_name"]))
    }
    // Réponse multipart : champs message, is_private, send_email et pièces files[] (notées par nom).
    route("POST", "$TKT/{id}/messages") { c ->
        val r = tkt(c) ?: return@route error(404, "NOT_FOUND")
        val list = messages(r)
        val f = c.form()
        val files = f["files[]"].orEmpty().mapIndexed { i, n -> mapOf("id" to i + 1L, "name" to n) }
        val m = mutableMapOf<String, Any?>("id" to (list.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1,
            "author" to c.user?.let(::name), "content" to f["message"]?.firstOrNull().orEmpty(),
            "is_private" to (f["is_private"]?.firstOrNull() == "1"), "send_email" to (f["send_email"]?.firstOrNull() == "1"),
            "created_at" to "2026-01-01T09:00:00Z", "attachments" to files)
        list.add(m)
        ok(m + mapOf("attachments" to files.size, "emailed" to m["send_email"]))
    }
    route("DELETE", "$TKT/{id}/messages/{messageId}") { c ->
        if (tkt(c)?.let { r -> messages(r).removeIf { id(it["id"]) == id(c.params["messageId"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
}

/** Les parties d'un envoi multipart, par nom : la valeur d'un champ texte, le nom de fichier d'une pièce. */
internal fun StandIn.Call.form(): Map<String, List<String>> {
    val boundary = headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) return emptyMap()
    return raw.split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        name to (file ?: part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
    }.groupBy({ it.first }, { it.second })
}
