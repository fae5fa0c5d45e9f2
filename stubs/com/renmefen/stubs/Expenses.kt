// Notes de frais du collaborateur (ui/expenses : ExpenseRepository, ExpenseQuickRepository) : liste par statut,
// fiche, création, modification, soumission, suppression ; lignes (ajout multipart, modification, suppression,
// complétion du montant), lecture d'un ticket, demande rapide (idempotente). Tables : expense_reports (avec leurs lignes),
// expense_categories, receipt_scan_sources, expense_receipts (les tickets d'une demande rapide ou d'une ligne ajoutée, gardés
// octet pour octet, ceux d'une ligne avec leur nom et leur type, et servis à l'adresse receipt_url de leur ligne). Des autres
// envois multipart, seuls les champs texte (et le ticket à lire) sont lus : une ligne sans montant attend le sien.
package com.renmefen.stubs

import java.time.LocalDate

private const val EXP = "api/v1/mobile/hr/expenses"

/** Libellés des statuts tels que le serveur les joint à ses facettes. */
private val STATUS_LABELS = mapOf("draft" to "Brouillon", "pending" to "En attente", "manager_approved" to "Approuvée par le manager",
    "approved" to "Validée", "rejected" to "Refusée", "paid" to "Payée")

@Suppress("UNCHECKED_CAST")
fun StandIn.expensesRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun lines(r: Row) = r.getOrPut("lines") { mutableListOf<Row>() } as MutableList<Row>
    fun mine(r: Row, c: StandIn.Call) = id(r["user_id"]) == id(c.user?.get("id"))
    fun note(c: StandIn.Call) = find("expense_reports", "id", c.params["id"])?.takeIf { mine(it, c) }
    fun line(r: Row, c: StandIn.Call) = lines(r).firstOrNull { id(it["id"]) == id(c.params["lineId"]) }
    // Champs calculés comme le serveur : totaux, compteurs, droits selon le statut.
    fun view(r: Row): Row {
        val ls = lines(r)
        val draft = r["status"] == "draft"
        ls.forEach { l ->
            l["needs_review"] = num(l["amount"]) == null; l["has_receipt"] = l["receipt"] == true
        }
        r["total_amount"] = ls.sumOf { num(it["amount"]) ?: 0.0 }
        r["lines_count"] = ls.size
        r["needs_review_count"] = ls.count { it["needs_review"] == true }
        r["is_mine"] = true; r["can_edit"] = draft; r["can_submit"] = draft && ls.isNotEmpty()
        r["can"] = mapOf("review" to draft, "submit" to (draft && ls.isNotEmpty()), "delete" to draft)
        return r
    }
    fun addLine(r: Row, fields: Map<String, Any?>): Row {
        val l = LinkedHashMap(fields)
        l["id"] = (table("expense_reports").flatMap { lines(it) }.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
        l.putIfAbsent("date", LocalDate.now().toString())
        lines(r).add(l)
        return view(r)
    }
    // Un ticket envoyé, gardé dans expense_receipts : les champs de sa ligne qui le servent.
    fun keep(b: ByteArray, part: List<String>? = null) = insert("expense_receipts", mapOf("bytes" to b, "name" to part?.get(1), "mime_type" to part?.get(2)))["uuid"].let { mapOf("receipt_uuid" to it, "receipt_url" to "$url$EXP/receipts/$it") }

    // Rattachements : recherche d'affaire et de client (chemins par défaut d'ExpenseLinks).
    fun hits(name: String, q: String?) = table(name).filter { r -> q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) } }
    route("GET", "$EXP/affaires") { c -> ok(mapOf("items" to hits("affaires", c.query["q"]))) }
    route("GET", "api/v1/mobile/lookups/customers") { c -> ok(mapOf("items" to hits("customers", c.query["q"]))) }
    route("GET", "$EXP/categories") { _ -> ok(mapOf("items" to table("expense_categories"), "ik_bareme" to null)) }
    route("GET", "$EXP/mine") { c ->
        val all = table("expense_reports").filter { mine(it, c) }.map(::view)
        val shown = all.filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }.sortedByDescending { it["created_at"] as? String }
        val per = c.query["per_page"]?.toIntOrNull() ?: 40
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (shown.size + per - 1) / per)
        ok(mapOf(
            "items" to shown.drop((p - 1) * per).take(per).map { it.filterKeys { k -> k != "lines" } },
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to shown.size, "per_page" to per, "has_more" to (p < last)),
            "facets" to mapOf("status" to all.groupingBy { it["status"] as? String ?: "" }.eachCount().map { (k, n) -> mapOf("key" to k, "label" to STATUS_LABELS[k], "count" to n) }),
            "can" to mapOf("create" to true, "open" to true),
        ))
    }
    route("GET", "$EXP/{id}") { c -> note(c)?.let { ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", EXP) { c ->
        val n = table("expense_reports").size + 1
        ok(view(insert("expense_reports", c.fields + mapOf("user_id" to c.user?.get("id"), "status" to "draft",
            "reference" to "NDF" + n.toString().padStart(4, '0'), "created_at" to LocalDate.now().toString()))))
    }
    route("PATCH", "$EXP/{id}") { c ->
        val r = note(c)?.takeIf { it["status"] == "draft" } ?: return@route error(422, "NOT_EDITABLE")
        r.putAll(c.fields.filterKeys { it in setOf("title", "notes") })
        if ("affaire_id" in c.fields) r["affaire"] = c.fields["affaire_id"]?.let { find("affaires", "id", it.toString()) ?: mapOf("id" to it) }
        if ("customer_id" in c.fields) r["customer"] = c.fields["customer_id"]?.let { find("customers", "id", it.toString()) ?: mapOf("id" to it) }
        ok(view(r))
    }
    route("POST", "$EXP/{id}/submit") { c ->
        val r = note(c)?.takeIf { it["status"] == "draft" && lines(it).isNotEmpty() } ?: return@route error(422, "NOT_SUBMITTABLE")
        r["status"] = "pending"; ok(view(r))
    }
    route("DELETE", "$EXP/{id}") { c ->
        val r = note(c)?.takeIf { it["status"] == "draft" } ?: return@route error(422, "NOT_DRAFT")
        table("expense_reports").remove(r); ok(mapOf("id" to r["id"]))
    }
    route("POST", "$EXP/{id}/lines") { c ->
        val r = note(c) ?: return@route error(404, "NOT_FOUND")
        val f = c.form
        ok(addLine(r, f.filterKeys { it in setOf("date", "description") } + mapOf(
            "category_id" to id(f["category_id"]), "category_name" to find("expense_categories", "id", f["category_id"])?.get("name"),
            "amount" to num(f["amount"]), "vat_rate" to num(f["vat_rate"]), "distance_km" to num(f["distance_km"]),
            "receipt" to c.raw.contains("filename=")) + c.files.firstOrNull()?.let { keep(it.second, Regex("filename=\"([^\"]*)\"\r\nContent-Type: ([^\r\n]+)").find(c.raw)?.groupValues) }.orEmpty()))
    }
    route("PATCH", "$EXP/{id}/lines/{lineId}") { c ->
        val r = note(c) ?: return@route error(404, "NOT_FOUND")
        line(r, c)?.putAll(c.fields) ?: return@route error(404, "NOT_FOUND")
        ok(view(r))
    }
    route("PATCH", "$EXP/{id}/lines/{lineId}/review") { c ->
        val r = note(c) ?: return@route error(404, "NOT_FOUND")
        val amount = num(c.fields["amount"])?.takeIf { it > 0 } ?: return@route error(422, "AMOUNT_MISSING")
        line(r, c)?.also { it["amount"] = amount } ?: return@route error(404, "NOT_FOUND")
        ok(view(r))
    }
    route("DELETE", "$EXP/{id}/lines/{lineId}") { c ->
        val r = note(c) ?: return@route error(404, "NOT_FOUND")
        if (!lines(r).removeIf { id(it["id"]) == id(c.params["lineId"]) }) return@route error(404, "NOT_FOUND")
        ok(view(r))
    }
    // Lecture d'un ticket : ses champs viennent de la table receipt_scan_sources (une ligne par ticket, « source » = contenu du
    // fichier, l'app nommant chaque envoi justificatif.jpg) ; un ticket inconnu laisse tous les champs vides.
    route("POST", "$EXP/scan-receipt") { c ->
        val read = find("receipt_scan_sources", "source", c.file)
        ok(listOf("date", "amount", "tva_rate", "amount_tva", "amount_ht", "supplier", "description").associateWith { read?.get(it) })
    }
    route("POST", "$EXP/quick") { c ->
        // Une même clé d'idempotence rejouée rend la note déjà créée sous cette clé.
        val key = c.headers["idempotency-key"]
        table("expense_reports").firstOrNull { key != null && it["idempotency_key"] == key && mine(it, c) }?.let { return@route ok(view(it)) }
        val n = table("expense_reports").size + 1
        val r = insert("expense_reports", mapOf("user_id" to c.user?.get("id"), "status" to "draft", "capture_mode" to "quick",
            "reference" to "NDF" + n.toString().padStart(4, '0'), "title" to "Demande rapide", "created_at" to LocalDate.now().toString(),
            "idempotency_key" to key))
        val f = c.form
        f["comment"]?.let { r["notes"] = it }
        // Une ligne par ticket envoyé, datée du jour indiqué, montant à compléter ; le ticket gardé est servi à son receipt_url.
        val kept = c.files.filter { it.first == "receipts[]" }.map { keep(it.second) }
        repeat(maxOf(1, kept.size)) { i -> addLine(r, mapOf("receipt" to true, "date" to f["date"]) + kept.getOrNull(i).orEmpty()) }
        ok(view(r))
    }
    route("GET", "$EXP/receipts/{uuid}") { c -> find("expense_receipts", "uuid", c.params["uuid"])?.let { StandIn.Reply(200, it["bytes"]) } ?: error(404, "NOT_FOUND") }
}
