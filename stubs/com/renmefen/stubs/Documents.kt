// Documents commerciaux (ui/documents/DocumentRepository, DocumentExtrasRepository): liste, fiche, création,
// édition, lignes, actions de statut, envois, règlements, journal des envois, réception, transformation.
package com.renmefen.stubs

import java.time.LocalDate

private const val DOCS = "api/v1/mobile/documents"

/** Facettes de la liste et libellés de leurs valeurs. */
internal val FACETS = mapOf(
    "type" to mapOf("quote" to "Devis", "invoice" to "Facture", "proforma" to "Proforma", "delivery_note" to "Bon de livraison",
        "purchase_order" to "Bon de commande", "credit_note" to "Avoir", "goods_receipt" to "Réception", "purchase_invoice" to "Facture d'achat"),
    "status" to mapOf("draft" to "Brouillon", "validated" to "Validé", "sent" to "Envoyé", "accepted" to "Accepté", "declined" to "Refusé",
        "paid" to "Payé", "partial" to "Partiel", "overdue" to "En retard", "cancelled" to "Annulé", "refused" to "Refusé"),
    "direction" to mapOf("selling" to "Ventes", "buying" to "Achats"),
)

@Suppress("UNCHECKED_CAST")
fun StandIn.documentsRoutes() {
    fun doc(c: StandIn.Call) = find("documents", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>)
    fun event(r: Row, c: StandIn.Call, action: String) =
        rows(r, "history").add(mapOf("action" to action, "user" to c.user?.get("first_name"), "at" to LocalDate.now().toString()))
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.replace(',', '.')?.toDoubleOrNull()
    // Numéro donné à un document qui n'en a pas encore, à sa validation ou à son approbation.
    fun numbered(r: Row) { if (r["number"] == null) r["number"] = "D-" + (table("documents").count { it["number"] != null } + 1) }
    // Droits selon le type et le statut, joints à chaque document comme le fait le serveur.
    fun can(r: Row): Map<String, Any?> {
        val st = r["status"]; val type = r["type"]; val draft = st == "draft"; val open = st !in listOf("cancelled", "paid")
        val quote = type == "quote"; val invoice = type == "invoice"
        return mapOf("view" to true, "create" to true, "manage" to true, "project" to true, "update" to draft, "delete" to draft,
            "send" to (!draft && open), "pay" to ((invoice || type == "purchase_invoice") && !draft && open), "convert" to (!draft && st != "cancelled"), "convert_partial" to !draft,
            "accept" to (quote && st in listOf("validated", "sent")), "receive" to (type == "purchase_order" && !draft && open),
            "deposit_invoice" to (quote && st == "accepted"), "final_invoice" to (quote && st == "accepted"),
            "facturx" to (invoice && !draft), "efacture" to (invoice && !draft), "portal_visibility" to !draft)
    }
    // Acomptes et solde d'un devis accepté : factures d'acompte déjà émises depuis ce devis.
    fun deposits(r: Row) = table("documents").filter { it["deposit_of"] == r["uuid"] }
    fun billing(r: Row, ht: Double, tax: Double): Map<String, Any?> {
        val done = deposits(r).sumOf { num(it["deposit_ht"]) ?: 0.0 }
        val open = r["status"] == "accepted"
        return mapOf("currency" to "EUR",
            "deposit" to mapOf("available" to (open && done < ht), "default_percentage" to 30.0, "total_ht" to ht, "already_ht" to done,
                "left_ht" to ht - done, "ttc_factor" to if (ht > 0) (ht + tax) / ht else 1.0, "already" to deposits(r).map { it["number"] }),
            "final" to mapOf("available" to (open && done > 0), "remaining_ht" to ht - done, "deducted_ht" to done))
    }
    // Champs texte d'un envoi multipart (les parties fichier ne sont pas lues) ; un nom répété donne une liste.
    fun form(c: StandIn.Call): Map<String, Any?> = Regex("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
        .findAll(c.raw).filter { it.groupValues[2].isEmpty() }.groupBy({ it.groupValues[1].removeSuffix("[]") }, { it.groupValues[3] })
        .mapValues { (_, v) -> if (v.size == 1) v[0] else v }
    // Totaux recalculés depuis les lignes et les règlements, comme le serveur les renvoie, avec les libellés du type et du statut.
    fun totals(r: Row): Map<String, Any?> {
        val lines = (r["lines"] as? List<Map<String, Any?>>).orEmpty().filter { it["type"] in listOf(null, "product", "service") }
        // Remise de ligne : en pourcentage ou en montant HT.
        fun lineHt(l: Map<String, Any?>): Double {
            val gross = (num(l["quantity"]) ?: 0.0) * (num(l["unit_price_ht"]) ?: 0.0)
            val d = num(l["discount_value"]) ?: 0.0
            return when (l["discount_type"]) { "percent" -> gross * (1 - d / 100); "fixed", "amount" -> gross - d; else -> gross }
        }
        val ht = lines.sumOf { lineHt(it) }
        val tax = lines.sumOf { lineHt(it) * (num(it["tax_rate"]) ?: 0.0) / 100 }
        val paid = (r["payments"] as? List<Map<String, Any?>>).orEmpty().sumOf { num(it["amount"]) ?: 0.0 }
        r["total_ht"] = ht; r["total_tax"] = tax; r["total_ttc"] = ht + tax
        r["amount_paid"] = paid; r["amount_due"] = ht + tax - paid
        r["can"] = can(r)
        r["portal_shareable"] = r["direction"] != "buying" && r["status"] != "draft"
        if (r["type"] == "quote") r["quote_billing"] = billing(r, ht, tax)
        return r + mapOf("type_label" to FACETS.getValue("type")[r["type"]], "status_label" to FACETS.getValue("status")[r["status"]])
    }
    fun status(action: String, to: String) = route("POST", "$DOCS/{uuid}/$action") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        if (action == "validate") numbered(r)
        r["status"] = to
        c.fields["cancel_reason"]?.let { r["cancel_reason"] = it }
        event(r, c, action)
        ok(totals(r))
    }

    route("GET", "$DOCS/customers/search") { c ->
        val q = c.query["q"].orEmpty()
        // Raison sociale ou nom, prénom et nom d'un particulier ; un particulier sans « name » reçoit le sien.
        val names = { r: Row -> listOf(r["name"], r["company_name"], r["first_name"], r["last_name"], listOfNotNull(r["first_name"], r["last_name"]).joinToString(" ")) }
        ok(mapOf("items" to table("customers").filter { r -> names(r).any { (it as? String)?.contains(q, true) == true } }
            .map { r -> r + ("name" to (r["name"] ?: names(r)[4])) }))
    }
    route("GET", "$DOCS/products/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("pim_products").filter { listOf(it["name"], it["sku"]).any { v -> (v as? String)?.contains(q, true) == true } }))
    }
    route("GET", "$DOCS/mentions") { c -> ok(mapOf("blocks" to table("document_mentions").filter { it["type"] in listOf(null, c.query["type"]) })) }
    route("POST", "$DOCS/bulk") { c ->
        val uuids = (c.fields["uuids"] as? List<String>).orEmpty()
        val action = c.fields["action"] as? String
        var done = 0
        for (u in uuids) {
            val r = find("documents", "uuid", u) ?: continue
            // Validation et suppression ne portent que sur les brouillons : les autres sont ignorés, hors « done ».
            if (action in listOf("validate", "delete") && r["status"] != "draft") continue
            when (action) {
                "delete" -> table("documents").remove(r)
                "validate" -> { numbered(r); r["status"] = "validated"; event(r, c, "validate") }
                "cancel" -> r["status"] = "cancelled"
            }
            done++
        }
        ok(mapOf("done" to done, "not_found" to uuids.size - done))
    }
    // Envoi groupé : seuls les documents validés partent ; un client commun donne ses destinataires.
    fun sendable(r: Row) = r["status"] != "draft" && r["status"] != "cancelled"
    route("POST", "$DOCS/group-send/context") { c ->
        val docs = (c.fields["uuids"] as? List<String>).orEmpty().mapNotNull { find("documents", "uuid", it) }
        val customers = docs.map { it["customer_id"] }.distinct()
        val customer = customers.singleOrNull()?.let { find("customers", "id", it.toString()) }
        ok(mapOf("documents" to docs.map { totals(it) + mapOf("can_send" to sendable(it), "reason" to if (sendable(it)) null else "Brouillon : validez-le d'abord.") },
            "sendable_count" to docs.count(::sendable), "accounts" to table("email_accounts"),
            "default_account_id" to table("email_accounts").firstOrNull()?.get("id"), "same_customer" to (customers.size == 1),
            "default_to" to listOfNotNull(customer?.get("email"))))
    }
    route("POST", "$DOCS/group-send") { c ->
        val f = c.fields.ifEmpty { form(c) }
        val docs = ((f["uuids"] as? List<*>) ?: listOfNotNull(f["uuids"])).mapNotNull { find("documents", "uuid", it.toString()) }
            .filter(::sendable)
        docs.forEach { it["status"] = "sent"; event(it, c, "sent") }
        ok(mapOf("sent" to docs.size, "documents" to docs.map { mapOf("uuid" to it["uuid"], "number" to it["number"]) }))
    }

    route("GET", DOCS) { c ->
        val q = c.query["q"]
        val found = table("documents").filter { r -> q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) } }
        // Une facette choisie peut porter plusieurs valeurs (« invoice,quote »).
        val all = found.filter { r -> FACETS.keys.all { k -> c.query[k].isNullOrBlank() || r[k] in c.query[k]!!.split(',') } }
        val per = c.query["per_page"]?.toIntOrNull() ?: 30
        val page = c.query["page"]?.toIntOrNull() ?: 1
        ok(mapOf(
            "items" to all.drop((page - 1) * per).take(per).map { totals(it) },
            "meta" to mapOf("current_page" to page, "last_page" to maxOf(1, (all.size + per - 1) / per), "total" to all.size),
            "status_counts" to all.groupingBy { it["status"] as? String ?: "" }.eachCount(),
            "facets" to FACETS.mapValues { (k, labels) ->
                found.groupingBy { it[k] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }
                    .map { (v, n) -> mapOf("key" to v, "label" to (labels[v] ?: v), "count" to n) }
            },
            "can" to mapOf("view" to true, "create" to true, "manage" to true, "send" to true),
        ))
    }
    route("POST", DOCS) { c ->
        val customer = (c.fields["customer_id"]?.let { find("customers", "id", it.toString()) }
            ?: find("customers", "uuid", c.fields["customer_uuid"] as String?))
            ?: return@route StandIn.Reply(422, mapOf("success" to false, "error" to mapOf("code" to "VALIDATION_ERROR",
                "message" to "Le client est obligatoire.", "fields" to mapOf("customer_id" to listOf("Le client est obligatoire.")))))
        val r = insert("documents", mapOf(
            "type" to c.fields["type"], "title" to c.fields["title"], "status" to "draft", "direction" to "selling",
            "customer" to (customer["name"] ?: listOfNotNull(customer["first_name"], customer["last_name"]).joinToString(" ")), "customer_id" to customer["id"], "date" to LocalDate.now().toString(), "currency" to "EUR",
            "lines" to mutableListOf<Any?>(), "payments" to mutableListOf<Any?>(), "affaire_uuid" to c.fields["affaire_uuid"],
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
    route("POST", "$DOCS/{uuid}/deposit-invoice") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val plan = (totals(r)["quote_billing"] as? Map<String, Any?>)?.get("deposit") as? Map<String, Any?>
        if (plan?.get("available") != true) return@route error(422, "DEPOSIT_UNAVAILABLE", "Acompte impossible sur ce devis.")
        val ht = num(r["total_ht"]) ?: 0.0; val factor = num(plan["ttc_factor"]) ?: 1.0
        val amount = num(c.fields["amount_ht"]) ?: num(c.fields["amount_ttc"])?.div(factor) ?: ((num(c.fields["percentage"]) ?: 0.0) * ht / 100)
        if (amount <= 0 || amount > (num(plan["left_ht"]) ?: 0.0) + 0.005) return@route error(422, "VALIDATION", "Montant d'acompte invalide.")
        val n = table("documents").count { it["deposit_of"] != null } + 1
        val inv = insert("documents", mapOf("type" to "invoice", "direction" to "selling", "status" to "draft", "title" to "Acompte — ${r["title"]}",
            "customer" to r["customer"], "customer_id" to r["customer_id"], "date" to LocalDate.now().toString(), "currency" to "EUR",
            "deposit_of" to r["uuid"], "deposit_ht" to amount, "number" to "FA-$n", "payments" to mutableListOf<Any?>(),
            "lines" to listOf(mapOf("id" to 1L, "type" to "service", "description" to "Acompte sur devis ${r["number"]}", "quantity" to 1.0,
                "unit_price_ht" to amount, "tax_rate" to 20.0))))
        event(r, c, "deposit")
        ok(totals(inv), mapOf("message" to "Facture d'acompte ${inv["number"]} créée."))
    }
    // Factures fournisseur : ce que la lecture du fichier trouve vient de la table buying_scan_sources (une ligne par fichier,
    // « source » = contenu du fichier, l'app nommant chaque envoi facture.pdf ou facture.jpg, comme receipt_scan_sources) ;
    // un fichier inconnu est une lecture manquée (success: false et son motif). La création enregistre une facture d'achat
    // (purchase_invoice) des champs saisis, IBAN et BIC compris ; un nouveau fournisseur (new_customer_name) est créé dans
    // les clients et la facture lui est liée.
    route("POST", "$DOCS/buying/scan") { c ->
        val read = find("buying_scan_sources", "source", c.file)
            ?: return@route StandIn.Reply(200, mapOf("success" to false, "error" to "aucune donnée lue dans ce fichier"))
        StandIn.Reply(200, mapOf("success" to true, "data" to read.filterKeys { it !in setOf("id", "uuid", "source") }))
    }
    route("POST", "$DOCS/buying") { c ->
        val f = form(c)
        val ht = num(f["ht_amount"]) ?: return@route error(422, "VALIDATION", "Montant HT obligatoire.")
        val supplier = find("customers", "id", f["customer_id"] as String?) ?: (f["new_customer_name"] as String?)?.let {
            insert("customers", mapOf("code" to "C" + (table("customers").size + 1).toString().padStart(4, '0'), "type" to "company",
                "company_name" to it, "name" to it, "status" to "active"))
        } ?: return@route error(422, "VALIDATION", "Fournisseur obligatoire.")
        val r = insert("documents", mapOf("type" to "purchase_invoice", "direction" to "buying", "status" to "draft", "customer" to supplier["name"],
            "customer_id" to supplier["id"], "supplier_iban" to f["iban"], "supplier_bic" to f["bic"],
            "reference_fournisseur" to f["buy_doc_ref"], "date" to f["buy_doc_date"], "due_date" to f["due_date"], "payment_method" to f["payment_method"],
            "currency" to "EUR", "pdf" to c.raw.contains("filename="), "payments" to mutableListOf<Any?>(),
            "lines" to listOf(mapOf("id" to 1L, "type" to "product", "description" to "Facture ${f["buy_doc_ref"] ?: ""}".trim(), "quantity" to 1.0,
                "unit_price_ht" to ht, "tax_rate" to (num(f["tax_rate"]) ?: 20.0)))))
        event(r, c, "created")
        StandIn.Reply(200, mapOf("success" to true, "uuid" to r["uuid"], "message" to "Facture fournisseur enregistrée."))
    }
    fun buying(action: String, to: String) = route("POST", "$DOCS/{uuid}/buying/$action") { c ->
        val r = doc(c)?.takeIf { it["direction"] == "buying" } ?: return@route error(404, "NOT_FOUND")
        if (action == "refuse" && (c.fields["reason"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Motif obligatoire.")
        if (action == "approve") numbered(r)
        r["status"] = to; c.fields["reason"]?.let { r["refuse_reason"] = it }
        event(r, c, action)
        StandIn.Reply(200, mapOf("success" to true, "message" to "Facture mise à jour."))
    }
    buying("approve", "validated"); buying("unapprove", "draft"); buying("refuse", "refused")
    route("POST", "$DOCS/{uuid}/efacture") { c ->
        val r = doc(c)?.takeIf { it["type"] == "invoice" && it["status"] != "draft" } ?: return@route error(422, "NOT_SENDABLE", "Seule une facture validée part en e-facturation.")
        r["efacture_status"] = "submitted"; r["efacture_sent_at"] = LocalDate.now().toString()
        event(r, c, "efacture")
        ok(totals(r))
    }
    route("PATCH", "$DOCS/{uuid}/portal-visibility") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        r["portal_visible"] = c.fields["portal_visible"] == true
        StandIn.Reply(200, mapOf("success" to true, "message" to if (r["portal_visible"] == true) "Document visible sur le portail." else "Document masqué du portail."))
    }
    route("GET", "$DOCS/{uuid}/history") { c -> doc(c)?.let { ok(mapOf("items" to rows(it, "history"))) } ?: error(404, "NOT_FOUND") }
    route("GET", "$DOCS/{uuid}/send-context") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val customer = find("customers", "id", r["customer_id"]?.toString())
        val contacts = (customer?.get("contacts") as? List<Map<String, Any?>>).orEmpty()
            .map { mapOf("name" to listOfNotNull(it["first_name"], it["last_name"]).joinToString(" "), "email" to it["email"]) }
        ok(mapOf("can_send" to (r["status"] != "draft"), "accounts" to table("email_accounts"),
            "default_account_id" to table("email_accounts").firstOrNull()?.get("id"), "subject" to r["title"],
            "contacts" to contacts, "default_to" to listOfNotNull(customer?.get("email"))))
    }
    route("POST", "$DOCS/{uuid}/send") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val f = c.fields.ifEmpty { form(c) }
        r["status"] = "sent"; event(r, c, "sent")
        rows(r, "send_logs").add(mapOf("id" to (rows(r, "send_logs").size + 1L), "channel" to "email", "is_manual" to false,
            "recipient" to ((f["to"] as? List<*>)?.joinToString(", ") ?: f["to"]), "subject" to f["subject"], "sent_at" to LocalDate.now().toString()))
        ok(totals(r))
    }
    // Statut suivant les règlements : partiel tant qu'il reste dû, payé quand rien ne l'est, validé sans règlement.
    fun settle(r: Row) { r["status"] = when { rows(r, "payments").isEmpty() -> "validated"; (totals(r)["amount_due"] as Double) <= 0.005 -> "paid"; else -> "partial" } }
    // Un règlement s'enregistre par la même route, en vente comme en achat (buying/payments, multipart).
    for (p in listOf("payment", "buying/payments")) route("POST", "$DOCS/{uuid}/$p") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        val payments = rows(r, "payments")
        val f = c.fields.ifEmpty { form(c) }
        payments.add(mapOf("id" to ((payments.mapNotNull { num((it as Map<String, Any?>)["id"]) }.maxOrNull() ?: 0.0) + 1).toLong()) + f +
            ("amount" to num(f["amount"])))
        settle(r)
        event(r, c, "payment")
        ok(totals(r))
    }
    // Un règlement s'annule par la même route, en vente comme en achat (buying/payments).
    for (p in listOf("payments", "buying/payments")) route("DELETE", "$DOCS/{uuid}/$p/{id}") { c ->
        val r = doc(c) ?: return@route error(404, "NOT_FOUND")
        rows(r, "payments").removeIf { num((it as Map<String, Any?>)["id"]) == num(c.params["id"]) }
        settle(r)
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
    // PDF du document et sa variante Factur-X : un PDF minimal qui porte le numéro du document.
    route("GET", "$DOCS/{uuid}/pdf") { c -> doc(c)?.let { StandIn.Reply(200, "%PDF-1.4\n% ${it["number"] ?: it["title"]}\n%%EOF\n".toByteArray()) } ?: error(404, "NOT_FOUND") }
    route("GET", "$DOCS/{uuid}/facturx") { c ->
        doc(c)?.takeIf { it["type"] == "invoice" && it["status"] != "draft" }
            ?.let { StandIn.Reply(200, "%PDF-1.4\n% Factur-X ${it["number"]}\n%%EOF\n".toByteArray()) } ?: error(404, "NOT_FOUND")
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
