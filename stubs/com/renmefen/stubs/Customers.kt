// Clients (ui/customers : CustomerRepository, CustomerReadRepository, CustomerManageRepository) : liste, fiche,
// création, modification, suppression ; contacts, adresses, notes (épinglage), groupes, banque, conditions
// commerciales, e-mail et sous-listes (documents, affaires, appels d'offres, tickets) du client.
package com.renmefen.stubs

import java.time.LocalDate

private const val CUS = "api/v1/mobile/customers"

@Suppress("UNCHECKED_CAST")
fun StandIn.customersRoutes() {
    fun cust(c: StandIn.Call) = find("customers", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>)
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun page(c: StandIn.Call, all: List<Any?>, per: Int): Pair<List<Any?>, Map<String, Any?>> {
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        return all.drop((p - 1) * per).take(per) to
            mapOf("current_page" to p, "page" to p, "last_page" to last, "total" to all.size, "has_more" to (p < last))
    }
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.replace(',', '.')?.toDoubleOrNull()
    // Enregistrements d'une autre table rattachés au client par son uuid ou son id.
    fun linked(name: String, u: Any?, cid: Long?) = table(name).filter { r ->
        r["customer_uuid"] == u || (r["customer"] as? Map<String, Any?>)?.get("uuid") == u || (cid != null && id(r["customer_id"]) == cid)
    }
    // HT, TTC et réglé d'un document, recalculés de ses lignes et règlements comme Documents.kt.
    fun figures(d: Map<String, Any?>): Map<String, Double> {
        val ls = (d["lines"] as? List<Map<String, Any?>>).orEmpty().filter { it["type"] in listOf(null, "product", "service") }.map { l ->
            val gross = (num(l["quantity"]) ?: 0.0) * (num(l["unit_price_ht"]) ?: 0.0); val x = num(l["discount_value"]) ?: 0.0
            val ht = when (l["discount_type"]) { "percent" -> gross * (1 - x / 100); "fixed", "amount" -> gross - x; else -> gross }
            ht to ht * (1 + (num(l["tax_rate"]) ?: 0.0) / 100)
        }
        return mapOf("ht" to ls.sumOf { it.first }, "ttc" to ls.sumOf { it.second },
            "paid" to (d["payments"] as? List<Map<String, Any?>>).orEmpty().sumOf { num(it["amount"]) ?: 0.0 })
    }
    // Factures émises au client (ni brouillon ni annulée), seules à porter un reste dû : date, HT, TTC et réglé.
    fun owed(d: Map<String, Any?>) = d["type"] == "invoice" && d["direction"] != "buying" && d["status"] !in listOf("draft", "cancelled")
    fun invoices(r: Row) = linked("documents", r["uuid"], id(r["id"])).filter(::owed)
        .map { d -> mapOf("date" to d["date"]) + figures(d) }
    fun sum(bills: List<Map<String, Any?>>, key: String) = bills.sumOf { it[key] as Double }
    // Libellés calculés comme le serveur : nom d'un contact, ligne d'une adresse, nom et statut du client ; chiffres du client tirés des données.
    fun derive(r: Row): Row {
        rows(r, "contacts").forEach { it["name"] = listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") }
        rows(r, "addresses").forEach { a ->
            a["line"] = listOfNotNull(a["address_line1"], a["address_line2"], listOfNotNull(a["postal_code"], a["city"]).joinToString(" ").ifBlank { null })
                .joinToString(", ").ifBlank { null }
            a["label"] = a["custom_label"]; a["default"] = a["is_default"]
        }
        if (r["name"] == null || r["company_name"] != null || r["last_name"] != null)
            r["name"] = (r["company_name"] as? String)?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(r["first_name"], r["last_name"]).joinToString(" ").ifBlank { r["name"] }
        r["status_label"] = mapOf("active" to "Actif", "prospect" to "Prospect", "blocked" to "Bloqué", "inactive" to "Inactif")[r["status"]]
        r["can"] = listOf("create", "update", "delete").flatMap { a -> listOf(a) + listOf("contacts", "addresses", "notes").map { "${it}_$a" } }
            .associateWith { true } + listOf("notes_pin", "groups_manage", "stats", "email_send").associateWith { true }
        val bills = invoices(r)
        r["stats"] = listOf("documents", "affaires", "appels_offres", "tickets").associateWith { linked(it, r["uuid"], id(r["id"])).size } +
            mapOf("invoiced_ttc" to sum(bills, "ttc"), "outstanding" to sum(bills, "ttc") - sum(bills, "paid"))
        return r
    }
    // Sous-fiche (contacts, adresses, notes) : création, modification, suppression dans la fiche.
    fun child(path: String, key: String) {
        route("GET", "$CUS/{uuid}/$path") { c -> cust(c)?.let { ok(mapOf("items" to rows(derive(it), key))) } ?: error(404, "NOT_FOUND") }
        route("POST", "$CUS/{uuid}/$path") { c ->
            val r = cust(c) ?: return@route error(404, "NOT_FOUND")
            val list = rows(r, key)
            val row = LinkedHashMap(c.fields).apply { this["id"] = (list.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1 }
            list.add(row); derive(r)
            ok(mapOf("id" to row["id"]))
        }
        route("PATCH", "$CUS/{uuid}/$path/{id}") { c ->
            val row = cust(c)?.let { r -> rows(r, key).firstOrNull { id(it["id"]) == id(c.params["id"]) }?.also { it.putAll(c.fields); derive(r) } }
            row?.let { ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND")
        }
        route("DELETE", "$CUS/{uuid}/$path/{id}") { c ->
            if (cust(c)?.let { r -> rows(r, key).removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
        }
    }

    route("GET", "$CUS/groups") { ok(mapOf("items" to table("customer_groups"))) }
    route("GET", CUS) { c ->
        val q = c.query["search"]
        val all = table("customers").map(::derive).filter { r ->
            (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) }) &&
                listOf("status", "type").all { k -> c.query[k].isNullOrBlank() || r[k] == c.query[k] }
        }
        // Tri demandé (sort/dir) : « created » suit l'ordre de création, les autres clés le texte du champ.
        val sorted = when (val key = c.query["sort"]) {
            null, "" -> all
            "created" -> all.sortedBy { id(it["id"]) ?: 0L }
            else -> all.sortedBy { (it[key] as? String)?.lowercase() ?: "" }
        }.let { if (c.query["dir"] == "desc") it.reversed() else it }
        val (items, meta) = page(c, sorted, c.query["per_page"]?.toIntOrNull() ?: 40)
        ok(mapOf("items" to items, "meta" to meta, "can" to mapOf("create" to true),
            "facets" to mapOf("type" to all.groupingBy { it["type"] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }
                .map { (k, n) -> mapOf("key" to k, "count" to n) })))
    }
    route("GET", "$CUS/{uuid}") { c -> cust(c)?.let { ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", CUS) { c ->
        ok(derive(insert("customers", c.fields + mapOf("code" to "C" + (table("customers").size + 1).toString().padStart(4, '0'), "status" to "active"))))
    }
    route("PATCH", "$CUS/{uuid}") { c -> cust(c)?.let { it.putAll(c.fields); ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$CUS/{uuid}") { c -> if (table("customers").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND") }

    child("contacts", "contacts")
    child("addresses", "addresses")
    child("notes", "customer_notes")
    route("POST", "$CUS/{uuid}/notes/{id}/pin") { c ->
        val n = cust(c)?.let { r -> rows(r, "customer_notes").firstOrNull { id(it["id"]) == id(c.params["id"]) } } ?: return@route error(404, "NOT_FOUND")
        n["is_pinned"] = c.fields["is_pinned"] ?: (n["is_pinned"] != true)
        ok(mapOf("id" to n["id"]))
    }
    route("POST", "$CUS/{uuid}/groups") { c ->
        val r = cust(c) ?: return@route error(404, "NOT_FOUND")
        val g = table("customer_groups").firstOrNull { id(it["id"]) == id(c.fields["group_id"]) } ?: return@route error(422, "VALIDATION")
        rows(r, "groups").apply { if (none { id(it["id"]) == id(g["id"]) }) add(LinkedHashMap(g)) }
        ok(mapOf("groups" to rows(r, "groups")))
    }
    route("DELETE", "$CUS/{uuid}/groups/{id}") { c ->
        val r = cust(c) ?: return@route error(404, "NOT_FOUND")
        rows(r, "groups").removeIf { id(it["id"]) == id(c.params["id"]) }
        ok(mapOf("groups" to rows(r, "groups")))
    }
    route("GET", "$CUS/{uuid}/bank-accounts") { c -> cust(c)?.let { ok(mapOf("items" to rows(it, "bank_accounts"))) } ?: error(404, "NOT_FOUND") }
    route("GET", "$CUS/{uuid}/commercial") { c -> cust(c)?.let { ok(it["commercial"] ?: emptyMap<String, Any?>()) } ?: error(404, "NOT_FOUND") }
    route("GET", "$CUS/{uuid}/purchase-stats") { c ->
        val r = cust(c) ?: return@route error(404, "NOT_FOUND")
        // Achats de la période (année en cours, année dernière, 6 derniers mois, tout), selon la date des factures.
        val now = LocalDate.now()
        val bills = invoices(r).filter { b ->
            val d = (b["date"] as? String)?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            when (c.query["period"]) {
                "year" -> d?.year == now.year; "last_year" -> d?.year == now.year - 1; "last_6m" -> d != null && d >= now.minusMonths(6); else -> true
            }
        }
        ok(mapOf("count" to bills.size, "total_ht" to sum(bills, "ht"), "total_ttc" to sum(bills, "ttc"), "paid" to sum(bills, "paid"),
            "pending" to sum(bills, "ttc") - sum(bills, "paid"), "period" to c.query["period"]))
    }
    route("GET", "$CUS/{uuid}/email-data") { c ->
        val r = cust(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("accounts" to table("email_accounts"), "can_write" to true,
            "recipients" to rows(derive(r), "contacts").filter { it["email"] != null }.map { mapOf("email" to it["email"], "name" to it["name"]) }))
    }
    // Envoi d'un e-mail au client : il faut au moins un destinataire (liste « to », « recipient_id » ou adresse saisie) et un objet ; l'envoi est gardé dans sent_emails.
    route("POST", "$CUS/{uuid}/send-email") { c ->
        val r = cust(c) ?: return@route error(404, "NOT_FOUND")
        val to = (c.fields["to"] as? List<Any?>).orEmpty().filterNotNull() + listOfNotNull(c.fields["recipient_id"], c.fields["recipient"])
        if (to.isEmpty() || (c.fields["subject"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Destinataire et objet sont obligatoires.")
        // Les documents joints (« att_documents ») doivent exister.
        if ((c.fields["att_documents"] as? List<Any?>).orEmpty().any { find("documents", "uuid", it?.toString()) == null })
            return@route error(422, "VALIDATION", "Pièce jointe introuvable.")
        insert("sent_emails", c.fields + ("customer_uuid" to r["uuid"]))
        ok(mapOf("success" to true, "sent" to to.size), mapOf("message" to "E-mail envoyé."))
    }
    // Sous-listes : enregistrements des autres tables rattachés au client par son uuid ou son id, filtrés par q et statut, avec le libellé du statut ;
    // facettes des statuts comptées avant le filtre de statut ; documents : type, TTC et reste dû de chaque ligne, et synthèse des lignes filtrées.
    for ((path, table, labels) in listOf(Triple("documents", "documents", FACETS.getValue("status")), Triple("affaires", "affaires", AFFAIRE_STATUS),
            Triple("appels-offres", "appels_offres", TENDER_STATUS), Triple("tickets", "tickets", TICKET_STATUS))) {
        route("GET", "$CUS/{uuid}/$path") { c ->
            val u = c.params["uuid"]
            val cid = id(cust(c)?.get("id"))
            val q = c.query["q"]
            val found = linked(table, u, cid).filter { r -> q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) } }
            val all = found.filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }.map { r ->
                r + ("status_label" to labels[r["status"]]) + if (path != "documents") emptyMap<String, Any?>() else figures(r).let { f ->
                    mapOf("type_label" to FACETS.getValue("type")[r["type"]], "total" to f["ttc"], "due" to if (owed(r)) f.getValue("ttc") - f.getValue("paid") else 0.0) }
            }
            val (items, meta) = page(c, all, 25)
            val statuses = found.groupingBy { it["status"] }.eachCount().filterKeys { it != null }.map { (k, n) -> mapOf("value" to k, "label" to labels[k], "count" to n) }
            ok(mapOf("items" to items, "pagination" to meta, "facets" to mapOf("statuses" to statuses)) + if (path != "documents") emptyMap() else
                mapOf("summary" to mapOf("count" to all.size, "total_ttc" to all.sumOf { it["total"] as Double }, "total_due" to all.sumOf { it["due"] as Double })))
        }
    }

    // Pièces jointes d'un mail : documents commerciaux de l'instance (du client s'il est donné), à rapporter dans « att_documents ».
    route("GET", "api/v1/mobile/mail-attachments/sources") { c ->
        val cid = c.query["customer"]?.let { u -> id(find("customers", "uuid", u)?.get("id")) }
        val q = c.query["q"]
        val docs = table("documents").filter { r ->
            (cid == null || id(r["customer_id"]) == cid) && c.query["kind"].let { it.isNullOrBlank() || it == "documents" } &&
                (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) })
        }
        ok(mapOf("kinds" to listOf(mapOf("key" to "documents", "label" to "Documents", "field" to "att_documents")),
            "items" to docs.take(c.query["limit"]?.toIntOrNull() ?: 30).map { r ->
                mapOf("kind" to "documents", "field" to "att_documents", "ref" to r["uuid"], "title" to (r["number"] ?: r["title"]),
                    "subtitle" to r["customer"], "date" to r["date"])
            }))
    }
}
