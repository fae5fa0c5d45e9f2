// Documents commerciaux (ui/documents/DocumentRepository, DocumentExtrasRepository): liste, fiche, création,
// édition, lignes, actions de statut, envois, règlements, journal des envois, réception, transformation.
package com.renmefen.stubs

import java.time.LocalDate

private const val DOCS = "api/v1/mobile/documents"

@Suppress("UNCHECKED_CAST")
fun StandIn.documentsRoutes() {
    fun doc(c: StandIn.Call) = find("documents", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>)
    fun event(r: Row, c: StandIn.Call, action: String) =
        rows(r, "history").add(mapOf("action" to action, "user" to c.user?.get("first_name"), "at" to LocalDate.now().toString()))
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.replace(',', '.')?.toDoubleOrNull()
    // Totaux recalculés depuis les lignes et les règlements, comme le serveur les renvoie.
    fun totals(r: Row): Row {
        val lines = (r["lines"] as? List<Map<String, Any?>>).orEmpty().filter { it["type"] in listOf(null, "product", "service") }
        val ht = lines.sumOf { (num(it["quantity"]) ?: 0.0) * (num(it["unit_price_ht"]) ?: 0.0) }
        val tax = lines.sumOf { (num(it["quantity"]) ?: 0.0) * (num(it["unit_price_ht"]) ?: 0.0) * (num(it["tax_rate"]) ?: 0.0) / 100 }
        val paid = (r["payments"] as? List<Map<String, Any?>>).orEmpty().sumOf { num(it["amount"]) ?: 0.0 }
        r["total_ht"] = ht; r["total_tax"] = tax; r["total_ttc"] = ht + tax
        r["amount_paid"] = paid; r["amount_due"] = ht + tax - paid
        return r
    }
    fun status(action: String, to: String) = route("POST", "$DOCS/{uuid}/$action") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        if (action == "validate" && r["number"] == null) r["number"] = "D-" + (table("documents").count { it["number"] != null } + 1)
        r["status"] = to
        c.fields["cancel_reason"]?.let { r["cancel_reason"] = it }
        event(r, c, action)
        ok(r)
    }

    route("GET", "$DOCS/customers/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("customers").filter { (it["name"] as? String)?.contains(q, true) == true }))
    }
    route("GET", "$DOCS/products/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("products").filter { it.values.any { v -> v is String && v.contains(q, true) } }))
    }
    route("GET", "$DOCS/mentions") { c -> ok(mapOf("blocks" to table("document_mentions").filter { it["type"] in listOf(null, c.query["type"]) })) }
    route("POST", "$DOCS/bulk") { c ->
        val uuids = (c.fields["uuids"] as? List<String>).orEmpty()
        val action = c.fields["action"] as? String
        var done = 0
        for (u in uuids) {
            val r = find("documents", "uuid", u) ?: continue
            when (action) {
                "delete" -> table("documents").remove(r)
                "validate" -> r["status"] = "validated"
                "cancel" -> r["status"] = "cancelled"
            }
            done++
        }
        ok(mapOf("done" to done, "not_found" to uuids.size - done))
    }
    route("POST", "$DOCS/group-send/context") { c ->
        val docs = (c.fields["uuids"] as? List<String>).orEmpty().mapNotNull { find("documents", "uuid", it) }
        ok(mapOf("documents" to docs.map { it + ("can_send" to (it["status"] != "draft")) }, "accounts" to table("email_accounts")))
    }
    route("POST", "$DOCS/group-send") { c ->
        val uuids = (c.fields["uuids"] as? List<String>).orEmpty()
        uuids.mapNotNull { find("documents", "uuid", it) }.forEach { it["status"] = "sent"; event(it, c, "sent") }
        ok(mapOf("sent" to uuids.size))
    }

    route("GET", DOCS) { c ->
        val q = c.query["q"]
        val all = table("documents").filter { r ->
            listOf("type", "status", "direction").all { k -> c.query[k].isNullOrBlank() || r[k] == c.query[k] } &&
                (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) })
        }
        val per = c.query["per_page"]?.toIntOrNull() ?: 30
        val page = c.query["page"]?.toIntOrNull() ?: 1
        ok(mapOf(
            "items" to all.drop((page - 1) * per).take(per),
            "meta" to mapOf("current_page" to page, "last_page" to maxOf(1, (all.size + per - 1) / per), "total" to all.size),
            "status_counts" to all.groupingBy { it["status"] as? String ?: "" }.eachCount(),
        ))
    }
    route("POST", DOCS) { c ->
        val customer = (c.fields["customer_id"]?.let { find("customers", "id", it.toString()) }
            ?: find("customers", "uuid", c.fields["customer_uuid"] as String?))
        val r = insert("documents", mapOf(
            "type" to c.fields["type"], "title" to c.fields["title"], "status" to "draft", "direction" to "selling",
            "customer" to customer?.get("name"), "date" to LocalDate.now().toString(), "currency" to "EUR",
            "lines" to mutableListOf<Any?>(), "payments" to mutableListOf<Any?>(),
        ))
        event(r, c, "created")
        ok(totals(r))
    }
    route("GET", "$DOCS/{uuid}") { c -> doc(c)?.let { ok(totals(it)) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$DOCS/{uuid}") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        r.putAll(c.fields); event(r, c, "updated")
        ok(totals(r))
    }
    route("DELETE", "$DOCS/{uuid}") { c -> if (table("documents").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND") }
    route("PATCH", "$DOCS/{uuid}/lines") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        var next = 1L
        r["lines"] = (c.fields["lines"] as? List<Map<String, Any?>>).orEmpty().map { LinkedHashMap(it).apply { putIfAbsent("id", next); next++ } }
        event(r, c, "updated")
        ok(totals(r))
    }
    status("validate", "validated"); status("accept", "accepted"); status("decline", "declined"); status("cancel", "cancelled")
    route("POST", "$DOCS/{uuid}/duplicate") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        ok(totals(insert("documents", r.filterKeys { it !in setOf("id", "uuid", "number", "history", "payments") } + ("status" to "draft"))))
    }
    route("POST", "$DOCS/{uuid}/convert") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val picked = (c.fields["lines"] as? List<Map<String, Any?>>)?.associate { num(it["line_id"]) to num(it["quantity"]) }
        val lines = (r["lines"] as? List<Map<String, Any?>>).orEmpty().mapNotNull { l ->
            if (picked == null) l else picked[num(l["id"])]?.let { q -> l + ("quantity" to q) }
        }
        event(r, c, "converted")
        ok(totals(insert("documents", r.filterKeys { it !in setOf("id", "uuid", "number", "history", "payments", "status") } +
            mapOf("type" to c.fields["target_type"], "status" to "draft", "lines" to lines, "payments" to mutableListOf<Any?>()))))
    }
    route("GET", "$DOCS/{uuid}/history") { c -> doc(c)?.let { ok(mapOf("items" to rows(it, "history"))) } ?: error(404, "NOT_FOUND") }
    route("GET", "$DOCS/{uuid}/send-context") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("can_send" to (r["status"] != "draft"), "accounts" to table("email_accounts"),
            "default_account_id" to table("email_accounts").firstOrNull()?.get("id"), "subject" to r["title"]))
    }
    route("POST", "$DOCS/{uuid}/send") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        r["status"] = "sent"; event(r, c, "sent")
        rows(r, "send_logs").add(mapOf("id" to (rows(r, "send_logs").size + 1L), "channel" to "email", "is_manual" to false,
            "recipient" to (c.fields["to"] as? List<*>)?.joinToString(", "), "subject" to c.fields["subject"], "sent_at" to LocalDate.now().toString()))
        ok(totals(r))
    }
    route("POST", "$DOCS/{uuid}/payment") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val payments = rows(r, "payments")
        payments.add(mapOf("id" to ((payments.mapNotNull { num((it as Map<String, Any?>)["id"]) }.maxOrNull() ?: 0.0) + 1).toLong()) + c.fields)
        event(r, c, "payment")
        ok(totals(r))
    }
    route("DELETE", "$DOCS/{uuid}/payments/{id}") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        rows(r, "payments").removeIf { num((it as Map<String, Any?>)["id"]) == num(c.params["id"]) }
        ok(totals(r))
    }
    route("GET", "$DOCS/{uuid}/send-logs") { c -> doc(c)?.let { ok(mapOf("items" to rows(it, "send_logs"))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$DOCS/{uuid}/send-logs") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val logs = rows(r, "send_logs")
        logs.add(mapOf("id" to (logs.mapNotNull { num((it as Map<String, Any?>)["id"]) }.maxOrNull() ?: 0.0).toLong() + 1, "is_manual" to true,
            "user" to c.user?.get("first_name")) + c.fields)
        ok(mapOf("items" to logs))
    }
    route("DELETE", "$DOCS/{uuid}/send-logs/{id}") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        rows(r, "send_logs").removeIf { num((it as Map<String, Any?>)["id"]) == num(c.params["id"]) }
        ok(mapOf("items" to rows(r, "send_logs")))
    }
    route("GET", "$DOCS/{uuid}/receive-context") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("uuid" to r["uuid"], "number" to r["number"], "status" to r["status"],
            "lines" to (r["lines"] as? List<Map<String, Any?>>).orEmpty().filter { it["id"] != null }.map {
                val got = num(it["quantity_received"]) ?: 0.0
                mapOf("line_id" to it["id"], "reference" to it["reference"], "description" to it["description"], "unit" to it["unit"],
                    "quantity" to it["quantity"], "quantity_received" to got, "remaining" to ((num(it["quantity"]) ?: 0.0) - got))
            }))
    }
    route("POST", "$DOCS/{uuid}/receive") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val got = (c.fields["lines"] as? List<Map<String, Any?>>).orEmpty().associate { num(it["line_id"]) to (num(it["qty"]) ?: 0.0) }
        r["lines"] = (r["lines"] as? List<Map<String, Any?>>).orEmpty().map { l ->
            got[num(l["id"])]?.let { q -> l + ("quantity_received" to (num(l["quantity_received"]) ?: 0.0) + q) } ?: l
        }
        event(r, c, "received")
        ok(totals(r))
    }
}
