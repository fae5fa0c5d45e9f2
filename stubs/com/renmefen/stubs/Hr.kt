// RH (ui/hr, ui/payslips, ui/hrdocs, ui/personalinfo, ui/leaves, ui/announcements) : annuaire des employés et fiche
// (décision des congés), revue des notes de frais de l'équipe, mes bulletins, mes documents RH, mes informations
// personnelles (demandes de correction, annulation), mes congés (demande, justificatifs, annulation) et annonces
// (lecture, accusé). Tables : employees (user_id relie le compte), leaves, payslips, hr_documents, personal_info
// (une ligne par user_id), personal_info_requests, announcements, announcement_reads ; les notes de frais sont
// celles de Expenses.kt (expense_reports). Les envois multipart sont lus pour leurs champs ; leurs fichiers sont
// notés par nom. Les écritures de mes informations passent par la confirmation d'identité (step_up_routes).
package com.renmefen.stubs

import java.time.LocalDate
import java.time.OffsetDateTime

private const val HR = "api/v1/mobile/hr"

@Suppress("UNCHECKED_CAST")
fun StandIn.hrRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun now() = OffsetDateTime.now().toString()
    fun me(c: StandIn.Call) = table("employees").firstOrNull { id(it["user_id"]) == id(c.user?.get("id")) }
    fun noEmployee() = error(422, "NO_EMPLOYEE", "Votre compte n'est lié à aucun dossier salarié.")
    fun page(rows: List<Any?>, c: StandIn.Call, extra: Map<String, Any?> = emptyMap()): StandIn.Reply {
        val per = c.query["per_page"]?.toIntOrNull() ?: 40
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (rows.size + per - 1) / per)
        return ok(mapOf("items" to rows.drop((p - 1) * per).take(per),
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to rows.size, "per_page" to per, "has_more" to (p < last))) + extra)
    }
    fun facet(rows: List<Map<String, Any?>>, key: String) =
        // Les statuts n'ont pas de libellé : l'application traduit elle-même leurs codes. Les autres valeurs prennent le
        // libellé de leurs lignes (« type_label »), à défaut la valeur elle-même.
        rows.mapNotNull { it[key] as? String }.groupingBy { it }.eachCount().map { (k, n) ->
            mapOf("key" to k, "label" to (rows.firstNotNullOfOrNull { r -> r["${key}_label"].takeIf { r[key] == k } } ?: k).takeIf { key != "status" }, "count" to n) }
    fun bytes(name: String) = StandIn.Reply(200, "%PDF-1.4 $name".toByteArray())
    // Champs texte d'un envoi multipart (les parties fichier ne sont pas lues) ; un envoi JSON tel quel.
    fun form(c: StandIn.Call): Map<String, Any?> = c.fields.ifEmpty { c.form }

    // ── Annuaire et fiche employé ──
    fun leaveView(l: Row) = l + mapOf("can" to mapOf("approve" to (l["status"] == "pending"), "reject" to (l["status"] == "pending")))
    route("GET", "$HR/employees") { c ->
        val q = c.query["search"]
        val all = table("employees")
        val rows = all.filter { e -> q.isNullOrBlank() || listOf(e["name"], e["email"], e["employee_number"]).any { (it as? String)?.contains(q, true) == true } }
            .filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }
            .filter { c.query["department"].isNullOrBlank() || it["department"] == c.query["department"] }
            .sortedBy { it["name"] as? String }
        page(rows, c, mapOf("facets" to mapOf("status" to facet(all, "status"), "department" to facet(all, "department"))))
    }
    route("GET", "$HR/employees/{uuid}") { c ->
        val e = find("employees", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(e + mapOf("leaves" to table("leaves").filter { it["employee_uuid"] == e["uuid"] }.map(::leaveView)))
    }
    for (action in listOf("approve", "reject")) route("POST", "$HR/leaves/{id}/$action") { c ->
        val l = find("leaves", "id", c.params["id"])?.takeIf { it["status"] == "pending" } ?: return@route error(422, "NOT_PENDING")
        l["status"] = if (action == "approve") "approved" else "rejected"
        l["status_label"] = if (action == "approve") "Approuvé" else "Refusé"
        (c.fields["reason"] as? String)?.let { l["rejection_reason"] = it }
        ok(mapOf("id" to l["id"], "status" to l["status"], "status_label" to l["status_label"]))
    }

    // ── Revue des notes de frais de l'équipe ──
    fun review(r: Row): Map<String, Any?> {
        val ls = r["lines"] as? List<Row> ?: emptyList()
        val user = find("users", "id", r["user_id"]?.toString())
        return (r - "lines") + mapOf("total_amount" to ls.sumOf { num(it["amount"]) ?: 0.0 }, "lines_count" to ls.size,
            "employee_name" to listOfNotNull(user?.get("first_name"), user?.get("last_name")).joinToString(" "))
    }
    route("GET", "$HR/expenses") { c ->
        val q = c.query["search"]
        val all = table("expense_reports").filter { it["status"] != "draft" }.map(::review)
        val rows = all.filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }
            .filter { r -> q.isNullOrBlank() || listOf(r["title"], r["reference"], r["employee_name"]).any { (it as? String)?.contains(q, true) == true } }
        page(rows, c, mapOf("facets" to mapOf("status" to facet(all, "status")), "can" to mapOf("approve" to true, "reject" to true),
            "summary" to mapOf("count" to rows.size, "total_amount" to rows.sumOf { num(it["total_amount"]) ?: 0.0 })))
    }
    for (action in listOf("approve", "reject")) route("POST", "$HR/expenses/{id}/$action") { c ->
        val r = find("expense_reports", "id", c.params["id"])?.takeIf { it["status"] == "pending" } ?: return@route error(422, "NOT_PENDING")
        r["status"] = if (action == "approve") "approved" else "rejected"
        num(c.fields["approved_amount"])?.let { r["approved_amount"] = it }
        (c.fields["comment"] ?: c.fields["reason"])?.let { r["review_comment"] = it }
        ok(mapOf("id" to r["id"], "status" to r["status"]))
    }

    // ── Mes bulletins ──
    route("GET", "$HR/payslips/mine") { c ->
        val e = me(c) ?: return@route ok(mapOf("enabled" to false, "items" to emptyList<Any>()))
        ok(mapOf("enabled" to true, "items" to table("payslips").filter { it["employee_uuid"] == e["uuid"] }.sortedByDescending { it["period"] as? String }))
    }
    route("GET", "$HR/payslips/{period}/pdf") { c ->
        val e = me(c) ?: return@route noEmployee()
        table("payslips").firstOrNull { it["employee_uuid"] == e["uuid"] && it["period"] == c.params["period"] }
            ?.let { bytes("bulletin ${it["period"]}") } ?: error(404, "NOT_FOUND")
    }

    // ── Mes documents RH ──
    route("GET", "$HR/documents/mine") { c ->
        val e = me(c) ?: return@route noEmployee()
        val mine = table("hr_documents").filter { it["employee_uuid"] == e["uuid"] }
        val rows = mine.filter { c.query["type"].isNullOrBlank() || it["type"] == c.query["type"] }
            .map { it + mapOf("download_url" to "api/v1/mobile/hr/documents/${it["id"]}/download") }
        page(rows, c, mapOf("facets" to mapOf("type" to facet(mine, "type"))))
    }
    route("GET", "$HR/documents/{id}/download") { c ->
        val e = me(c) ?: return@route noEmployee()
        find("hr_documents", "id", c.params["id"])?.takeIf { it["employee_uuid"] == e["uuid"] }?.let { bytes(it["name"].toString()) }
            ?: error(404, "NOT_FOUND")
    }

    // ── Mes informations personnelles ──
    route("GET", "$HR/personal-info") { c ->
        val e = me(c) ?: return@route noEmployee()
        val info = find("personal_info", "employee_uuid", e["uuid"] as String?) ?: emptyMap<String, Any?>()
        val reqs = table("personal_info_requests").filter { it["employee_uuid"] == e["uuid"] }.sortedByDescending { it["requested_at"] as? String }
            .map { it + mapOf("can" to mapOf("cancel" to (it["status"] == "pending"))) }
        ok(mapOf("current" to mapOf("address" to info["address"], "family" to info["family"], "bank" to info["bank"]),
            "kinds" to listOf("address", "family", "bank"),
            "marital_statuses" to listOf(mapOf("value" to "single", "label" to "Célibataire"), mapOf("value" to "married", "label" to "Marié(e)"),
                mapOf("value" to "pacs", "label" to "Pacsé(e)"), mapOf("value" to "divorced", "label" to "Divorcé(e)")),
            "bank_attachment_required" to true,
            "identity" to mapOf("full_name" to e["name"], "matricule" to e["employee_number"], "job_title" to e["position"]),
            "pending" to reqs.filter { it["status"] == "pending" }, "requests" to reqs))
    }
    route("POST", "$HR/personal-info/requests") { c ->
        val e = me(c) ?: return@route noEmployee()
        stepUpRefusal(c)?.let { return@route it }
        // Une demande bancaire arrive en multipart, avec le RIB en fichier.
        val f = form(c)
        val kind = f["kind"] as? String ?: "bank"
        if (table("personal_info_requests").any { it["employee_uuid"] == e["uuid"] && it["kind"] == kind && it["status"] == "pending" })
            return@route error(422, "PENDING_EXISTS", "Une demande est déjà en attente pour cette rubrique.")
        val r = insert("personal_info_requests", mapOf("employee_uuid" to e["uuid"], "kind" to kind, "status" to "pending",
            "status_label" to "En attente", "proposed" to (f - "kind"), "has_attachment" to c.raw.contains("filename="), "requested_at" to now()))
        ok(mapOf("request" to r), mapOf("message" to "Demande transmise : elle sera appliquée après validation."))
    }
    route("POST", "$HR/personal-info/requests/{uuid}/cancel") { c ->
        val e = me(c) ?: return@route noEmployee()
        stepUpRefusal(c)?.let { return@route it }
        val r = find("personal_info_requests", "uuid", c.params["uuid"])?.takeIf { it["employee_uuid"] == e["uuid"] && it["status"] == "pending" }
            ?: return@route error(422, "NOT_PENDING")
        r["status"] = "cancelled"; r["status_label"] = "Annulée"
        ok(mapOf("request" to r))
    }

    // ── Mes congés ──
    // Les pièces d'un envoi multipart, notées par nom de fichier.
    fun attach(l: Row, c: StandIn.Call) {
        val atts = l.getOrPut("attachments") { mutableListOf<Row>() } as MutableList<Row>
        for (name in Regex("; filename=\"([^\"]*)\"").findAll(c.raw).map { it.groupValues[1] }) {
            val n = (atts.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
            atts.add(linkedMapOf("id" to n, "name" to name, "mime" to "application/pdf", "size" to 1024L,
                "download_url" to "api/v1/mobile/hr/leaves/${l["id"]}/attachments/$n"))
        }
    }
    fun mineLeave(c: StandIn.Call): Row? = me(c)?.let { e -> find("leaves", "id", c.params["id"])?.takeIf { it["employee_uuid"] == e["uuid"] } }
    fun selfView(l: Row) = l + mapOf("can" to mapOf("cancel" to (l["status"] == "pending"), "attach" to (l["status"] == "pending")),
        "leave_type" to find("leave_types", "id", l["leave_type_id"]?.toString()))
    route("GET", "$HR/leaves/mine") { c ->
        val e = me(c) ?: return@route ok(mapOf("items" to emptyList<Any>(), "no_employee" to true))
        val rows = table("leaves").filter { it["employee_uuid"] == e["uuid"] }.sortedByDescending { it["start_date"] as? String }.map(::selfView)
        page(rows, c, mapOf("leave_types" to table("leave_types"), "today" to LocalDate.now().toString(), "can" to mapOf("create" to true),
            "balances" to mapOf("items" to (e["leave_balances"] as? List<Row>).orEmpty().map { mapOf("type" to it["type"],
                "acquired" to it["allocated"], "taken" to it["used"], "remaining" to it["balance"]) }),
            "rules" to mapOf("reason_max" to 500, "attachment_max_kb" to 5120, "attachment_max_files" to 3)))
    }
    route("POST", "$HR/leaves") { c ->
        val e = me(c) ?: return@route noEmployee()
        val f = form(c)
        val type = find("leave_types", "id", f["leave_type_id"]?.toString())
        val start = f["start_date"] as? String ?: return@route error(422, "VALIDATION_FAILED")
        val end = f["end_date"] as? String ?: start
        val days = (LocalDate.parse(start).datesUntil(LocalDate.parse(end).plusDays(1)).filter { it.dayOfWeek.value < 6 }.count()).toDouble()
        val l = insert("leaves", mapOf("employee_uuid" to e["uuid"], "leave_type_id" to type?.get("id"), "type" to type?.get("name"),
            "start_date" to start, "end_date" to end, "days" to days, "days_count" to days, "reason" to f["reason"],
            "status" to "pending", "status_label" to "En attente", "justification" to type?.get("justification"),
            "attachments" to mutableListOf<Row>(), "created_at" to now()))
        attach(l, c)
        ok(selfView(l))
    }
    route("POST", "$HR/leaves/{id}/cancel") { c ->
        val l = mineLeave(c)?.takeIf { it["status"] == "pending" } ?: return@route error(422, "NOT_CANCELLABLE")
        l["status"] = "cancelled"; l["status_label"] = "Annulé"
        ok(selfView(l))
    }
    route("POST", "$HR/leaves/{id}/attachments") { c ->
        val l = mineLeave(c) ?: return@route error(404, "NOT_FOUND")
        attach(l, c)
        ok(selfView(l))
    }
    route("DELETE", "$HR/leaves/{id}/attachments/{attId}") { c ->
        val l = mineLeave(c) ?: return@route error(404, "NOT_FOUND")
        (l["attachments"] as? MutableList<Row>)?.removeIf { id(it["id"]) == id(c.params["attId"]) }
        ok(selfView(l))
    }
    route("GET", "$HR/leaves/{id}/attachments/{attId}") { c ->
        mineLeave(c)?.let { bytes("justificatif ${c.params["attId"]}") } ?: error(404, "NOT_FOUND")
    }

    // ── Annonces ──
    fun readOf(a: Row, c: StandIn.Call) = table("announcement_reads").firstOrNull { it["announcement_uuid"] == a["uuid"] && id(it["user_id"]) == id(c.user?.get("id")) }
    fun unread(c: StandIn.Call) = table("announcements").count { readOf(it, c) == null }
    fun annView(a: Row, c: StandIn.Call): Map<String, Any?> {
        val r = readOf(a, c)
        return a + mapOf("read" to (r != null), "read_at" to r?.get("read_at"), "acknowledged_at" to r?.get("acknowledged_at"),
            "can_acknowledge" to (a["receipt_mode"] != null && a["receipt_mode"] != "none" && r?.get("acknowledged_at") == null),
            "attachments_count" to (a["attachments"] as? List<*>)?.size,
            "attachments" to (a["attachments"] as? List<Row>)?.map { it + mapOf("url" to "$HR/announcements/${a["uuid"]}/attachments/${it["id"]}") })
    }
    route("GET", "$HR/announcements") { c ->
        val rows = table("announcements").sortedWith(compareByDescending<Row> { it["pinned"] == true }.thenByDescending { it["published_at"] as? String })
        page(rows.map { annView(it, c) - "body_html" }, c, mapOf("unread_count" to unread(c)))
    }
    route("GET", "$HR/announcements/{uuid}") { c ->
        find("announcements", "uuid", c.params["uuid"])?.let { ok(annView(it, c)) } ?: error(404, "NOT_FOUND")
    }
    route("GET", "$HR/announcements/{uuid}/attachments/{id}") { c ->
        (find("announcements", "uuid", c.params["uuid"])?.get("attachments") as? List<Row>)?.firstOrNull { id(it["id"]) == id(c.params["id"]) }
            ?.let { bytes(it["name"].toString()) } ?: error(404, "NOT_FOUND")
    }
    route("POST", "$HR/announcements/{uuid}/read") { c ->
        val a = find("announcements", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val r = readOf(a, c) ?: insert("announcement_reads", mapOf("announcement_uuid" to a["uuid"], "user_id" to c.user?.get("id"), "read_at" to now()))
        if (c.fields["acknowledge"] == true) r.putIfAbsent("acknowledged_at", now())
        ok(annView(a, c) + mapOf("unread_count" to unread(c)))
    }
}
