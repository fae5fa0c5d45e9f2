// Projets (ui/projects : ProjectRepository) : liste (recherche, statut, priorité, client, chef, archivés, tri, pages),
// fiche, création, modification, avancement, archivage ; documents liés, tâches (commentaires, médias), jalons, lots,
// membres ; temps (saisie, soumission, validation, refus, validation groupée), dépenses, matériel, agenda (pièces
// jointes) et échéancier. Table : projects, chaque fiche portant ses sous-listes ; project_expense_types.
// Les envois multipart ne sont pas lus : leurs fichiers sont notés sous un nom générique.
package com.renmefen.stubs

import java.time.Instant
import java.time.LocalDate

private const val PRJ = "api/v1/mobile/projects"

@Suppress("UNCHECKED_CAST")
fun StandIn.projectsRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun prj(c: StandIn.Call) = find("projects", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<Row>)
    fun next(list: List<Row>) = (list.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
    fun add(list: MutableList<Row>, fields: Map<String, Any?>): Row = LinkedHashMap(fields).also { it["id"] = next(list); list.add(it) }
    fun one(r: Row?, key: String, c: StandIn.Call, param: String = "id") = r?.let { p -> rows(p, key).firstOrNull { id(it["id"]) == id(c.params[param]) } }
    fun userRef(u: Row?) = u?.let { mapOf("id" to it["id"], "name" to listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ")) }
    val allCan = listOf("update", "patch", "progress", "archive", "delete", "tasks_create", "tasks_update", "tasks_status", "tasks_delete",
        "tasks_comment", "milestones_create", "milestones_update", "milestones_complete", "lots_create", "lots_update", "lots_progress",
        "time_create", "time_approve", "expenses_create", "expenses_update", "expenses_delete", "members_manage", "invoice",
        "materials_read", "materials_create", "materials_update", "materials_delete", "materials_validate", "documents_link",
        "documents_unlink", "agenda_create", "agenda_update", "agenda_attachments_create", "agenda_attachments_delete", "schedules_mark_paid")
    // Champs calculés comme le serveur : compteurs, client et chef, droits (ceux posés sur la fiche priment).
    fun view(r: Row): Row {
        val tasks = rows(r, "tasks")
        r["counts"] = mapOf("tasks" to tasks.size, "tasks_done" to tasks.count { it["status"] == "done" },
            "lots" to rows(r, "lots").size, "milestones" to rows(r, "milestones").size)
        r["tasks_count"] = tasks.size; r["lots_count"] = rows(r, "lots").size
        val cust = table("customers").firstOrNull { it["uuid"] == r["customer_uuid"] }
        r["customer"] = cust?.let { mapOf("uuid" to it["uuid"], "name" to it["name"], "email" to it["email"], "phone" to it["phone"]) }
        r["customer_name"] = cust?.get("name")
        val mgr = table("users").firstOrNull { id(it["id"]) == id(r["manager_id"]) }
        r["manager"] = userRef(mgr)?.plus("email" to mgr?.get("email"))
        r["manager_name"] = userRef(mgr)?.get("name")
        r["financials_visible"] = true
        return LinkedHashMap(r).apply { this["can"] = allCan.associateWith { true } + ((r["can"] as? Map<String, Boolean>).orEmpty()) }
    }
    fun timeView(e: Row): Row = e.apply {
        val st = e["status"] as? String ?: "draft"
        this["status_label"] = mapOf("draft" to "Brouillon", "submitted" to "Soumise", "approved" to "Approuvée", "rejected" to "Rejetée")[st]
        this["can"] = mapOf("submit" to (st == "draft" || st == "rejected"), "approve" to (st == "submitted"), "reject" to (st == "submitted"),
            "edit" to (st != "approved"), "delete" to (st != "approved"))
    }
    fun setTimeStatus(e: Row, status: String): StandIn.Reply {
        e["status"] = status; timeView(e)
        return ok(mapOf("status" to status, "label" to mapOf("submitted" to "Soumis", "approved" to "Validé", "rejected" to "Refusé")[status]))
    }
    fun expenseTotals(r: Row) = rows(r, "expenses").let { l ->
        mapOf("total" to l.sumOf { num(it["amount"]) ?: 0.0 }, "total_billable" to l.filter { it["is_billable"] == true }.sumOf { num(it["amount"]) ?: 0.0 })
    }
    fun expenseView(e: Row): Row = e.apply {
        this["type"] = table("project_expense_types").firstOrNull { id(it["id"]) == id(e["expense_type_id"]) }
    }
    // Champs texte d'un envoi multipart (les parties fichier sont seulement notées).
    fun form(c: StandIn.Call): Map<String, Any?> = Regex("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
        .findAll(c.raw).filter { it.groupValues[2].isEmpty() }.associate { it.groupValues[1] to it.groupValues[3] }
    fun media(name: String) = linkedMapOf<String, Any?>("id" to System.nanoTime() % 100000, "media_uuid" to java.util.UUID.randomUUID().toString(),
        "name" to name, "mime_type" to "image/jpeg", "file_type" to "image", "created_at" to Instant.now().toString())

    route("GET", "$PRJ/documents/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("documents").filter { d -> d.values.any { it is String && it.contains(q, true) } }
            .map { mapOf("id" to it["id"], "text" to (it["number"] ?: it["document_number"]), "document_number" to (it["number"] ?: it["document_number"]),
                "date" to it["date"], "total" to it["total_ht"], "type" to it["type"]) }))
    }
    route("GET", "$PRJ/users/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("users").filter { u -> listOf("first_name", "last_name", "email").any { (u[it] as? String)?.contains(q, true) == true } }
            .map { userRef(it)!! + ("email" to it["email"]) }))
    }
    val labels = mapOf("draft" to "Brouillon", "active" to "En cours", "on_hold" to "En pause", "completed" to "Terminé", "cancelled" to "Annulé",
        "low" to "Basse", "normal" to "Normale", "high" to "Haute", "urgent" to "Urgente")
    route("GET", PRJ) { c ->
        val q = c.query["search"]
        val scoped = table("projects").map(::view).filter { r ->
            (c.query["show_archived"] == "1" || r["archived_at"] == null) &&
                (q.isNullOrBlank() || listOf("code", "name", "customer_name", "description").any { (r[it] as? String)?.contains(q, true) == true }) &&
                (c.query["customer_id"].isNullOrBlank() || r["customer_uuid"] == c.query["customer_id"]) &&
                (c.query["manager_id"].isNullOrBlank() || id(r["manager_id"]) == id(c.query["manager_id"])) &&
                (c.query["priority"].isNullOrBlank() || r["priority"] == c.query["priority"])
        }
        val filtered = scoped.filter { c.query["status"].isNullOrBlank() || it["status"] == c.query["status"] }
        val key = c.query["sort"]?.let { mapOf("created" to "created_at", "updated" to "created_at")[it] ?: it }
        // Les nombres se comparent comme nombres (avancement, budget), le reste comme texte.
        val sorted = if (key == null) filtered else filtered.sortedBy { r -> r[key].let { v -> (v as? Number)?.let { "%020.2f".format(java.util.Locale.ROOT, it.toDouble()) } ?: (v ?: "").toString() } }
            .let { if (c.query["dir"] == "desc") it.reversed() else it }
        val per = c.query["per_page"]?.toIntOrNull() ?: 30
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (sorted.size + per - 1) / per)
        ok(mapOf(
            "items" to sorted.drop((p - 1) * per).take(per).map { it.filterKeys { k -> k !in listOf("tasks", "lots", "milestones", "members", "time_entries", "expenses", "materials", "events", "schedules") } },
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to sorted.size, "per_page" to per, "has_more" to (p < last)),
            "facets" to listOf("status", "priority").associateWith { k ->
                scoped.groupingBy { it[k] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }.map { (v, n) -> mapOf("key" to v, "label" to labels[v], "count" to n) }
            },
            "can" to mapOf("create" to true),
        ))
    }
    route("GET", "$PRJ/{uuid}") { c -> prj(c)?.let { ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", PRJ) { c ->
        if ((c.fields["name"] as? String).isNullOrBlank())
            return@route error(422, "VALIDATION", "Le nom est obligatoire.")
        val n = table("projects").size + 1
        ok(view(insert("projects", mapOf("status" to "draft", "progress" to 0, "manager_id" to c.user?.get("id"), "created_at" to Instant.now().toString()) +
            c.fields + mapOf("code" to ((c.fields["code"] as? String)?.ifBlank { null } ?: "PRJ-" + n.toString().padStart(4, '0'))))))
    }
    route("PATCH", "$PRJ/{uuid}") { c -> prj(c)?.let { it.putAll(c.fields); ok(view(it)) } ?: error(404, "NOT_FOUND") }
    // Fiche PDF : un document minimal qui porte le code et le nom du projet.
    route("GET", "$PRJ/{uuid}/pdf") { c -> prj(c)?.let { StandIn.Reply(200, "%PDF-1.4 ${it["code"]} ${it["name"]}".toByteArray()) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}") { c -> if (table("projects").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/progress") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        r["progress"] = id(c.fields["progress"])?.toInt()?.coerceIn(0, 100)
        ok(mapOf("progress" to r["progress"]))
    }
    for (a in listOf("archive", "unarchive")) route("POST", "$PRJ/{uuid}/$a") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        r["archived_at"] = if (a == "archive") Instant.now().toString() else null
        ok(mapOf("uuid" to r["uuid"], "archived_at" to r["archived_at"]))
    }

    // Documents liés : un document de la table documents, retrouvé par son id.
    route("POST", "$PRJ/{uuid}/documents") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val d = table("documents").firstOrNull { id(it["id"]) == id(c.fields["document_id"]) } ?: return@route error(422, "VALIDATION", "Document introuvable.")
        rows(r, "documents").add(linkedMapOf("uuid" to d["uuid"], "id" to d["id"], "number" to (d["number"] ?: d["document_number"]), "type" to d["type"],
            "status" to d["status"], "total_ht" to d["total_ht"], "link_type" to "manual"))
        ok(mapOf("id" to d["id"]))
    }
    route("DELETE", "$PRJ/{uuid}/documents/{doc}") { c ->
        if (prj(c)?.let { r -> rows(r, "documents").removeIf { it["uuid"] == c.params["doc"] } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // Tâches, leurs commentaires et médias.
    route("POST", "$PRJ/{uuid}/tasks") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["title"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Le titre est obligatoire.")
        ok(add(rows(r, "tasks"), mapOf("status" to "todo") + c.fields))
    }
    route("PATCH", "$PRJ/{uuid}/tasks/{id}") { c ->
        val t = one(prj(c), "tasks", c) ?: return@route error(404, "NOT_FOUND")
        t.putAll(c.fields)
        if (c.fields["status"] == "done") t["completed_at"] = Instant.now().toString()
        (c.fields["assignee_id"] ?: c.fields["assigned_to"])?.let { a -> t["assignee"] = userRef(table("users").firstOrNull { id(it["id"]) == id(a) }) }
        ok(t)
    }
    route("DELETE", "$PRJ/{uuid}/tasks/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "tasks").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$PRJ/{uuid}/tasks/{id}/comments") { c -> one(prj(c), "tasks", c)?.let { ok(mapOf("items" to rows(it, "comments"))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/tasks/{id}/comments") { c ->
        val t = one(prj(c), "tasks", c) ?: return@route error(404, "NOT_FOUND")
        val com = add(rows(t, "comments"), mapOf("content" to c.fields["content"], "created_at" to Instant.now().toString(), "user" to userRef(c.user)))
        t["comments_count"] = rows(t, "comments").size
        ok(com)
    }
    route("GET", "$PRJ/{uuid}/tasks/{id}/media") { c -> one(prj(c), "tasks", c)?.let { ok(mapOf("folder_id" to 1, "items" to rows(it, "media"))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/tasks/{id}/media") { c ->
        val t = one(prj(c), "tasks", c) ?: return@route error(404, "NOT_FOUND")
        rows(t, "media").add(media("photo.jpg"))
        ok(mapOf("folder_id" to 1, "items" to rows(t, "media")))
    }
    route("DELETE", "$PRJ/{uuid}/tasks/{id}/media/{media}") { c ->
        val t = one(prj(c), "tasks", c) ?: return@route error(404, "NOT_FOUND")
        rows(t, "media").removeIf { it["media_uuid"] == c.params["media"] }
        ok(mapOf("folder_id" to 1, "items" to rows(t, "media")))
    }

    // Jalons et lots. Un nom vide (ou absent à la création) est refusé : 422 avec le message du champ, comme le serveur.
    fun blankName(c: StandIn.Call) = (c.method == "POST" || "name" in c.fields) && (c.fields["name"] as? String).isNullOrBlank()
    val nameRequired = StandIn.Reply(422, mapOf("success" to false, "error" to mapOf("code" to "VALIDATION_ERROR",
        "message" to "Le nom est obligatoire.", "fields" to mapOf("name" to listOf("Le nom est obligatoire.")))))
    route("POST", "$PRJ/{uuid}/milestones") { c -> if (blankName(c)) nameRequired else prj(c)?.let { ok(mapOf("milestone" to add(rows(it, "milestones"), c.fields))) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$PRJ/{uuid}/milestones/{id}") { c -> if (blankName(c)) nameRequired else one(prj(c), "milestones", c)?.let { it.putAll(c.fields); ok(mapOf("milestone" to it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}/milestones/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "milestones").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("POST", "$PRJ/{uuid}/milestones/{id}/complete") { c ->
        one(prj(c), "milestones", c)?.let { it["done"] = true; it["completed_at"] = Instant.now().toString(); ok(mapOf("milestone" to it)) } ?: error(404, "NOT_FOUND")
    }
    route("POST", "$PRJ/{uuid}/lots") { c -> if (blankName(c)) nameRequired else prj(c)?.let { ok(mapOf("id" to add(rows(it, "lots"), mapOf("status" to "open") + c.fields)["id"])) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$PRJ/{uuid}/lots/{id}") { c -> if (blankName(c)) nameRequired else one(prj(c), "lots", c)?.let { it.putAll(c.fields); ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}/lots/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "lots").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("PATCH", "$PRJ/{uuid}/lots/{id}/progress") { c ->
        val l = one(prj(c), "lots", c) ?: return@route error(404, "NOT_FOUND")
        l["progress_percent"] = num(c.fields["progress_percent"] ?: c.fields["progress"]); l["progress_mode"] = if (l["progress_percent"] == null) "auto" else "manual"
        ok(mapOf("progress" to l["progress_percent"], "progress_mode" to l["progress_mode"]))
    }

    // Membres.
    route("POST", "$PRJ/{uuid}/members") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val u = table("users").firstOrNull { id(it["id"]) == id(c.fields["user_id"]) } ?: return@route error(422, "VALIDATION", "Utilisateur inconnu.")
        ok(mapOf("id" to add(rows(r, "members"), mapOf("user_id" to u["id"], "name" to userRef(u)!!["name"], "email" to u["email"], "role" to c.fields["role"]))["id"]))
    }
    route("PATCH", "$PRJ/{uuid}/members/{id}") { c -> one(prj(c), "members", c)?.let { it["role"] = c.fields["role"]; ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}/members/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "members").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // Temps passé.
    route("GET", "$PRJ/{uuid}/time-entries") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val all = rows(r, "time_entries").map(::timeView)
        val shown = all.filter { e -> (c.query["status"].isNullOrBlank() || e["status"] == c.query["status"]) &&
            (c.query["user_id"].isNullOrBlank() || id((e["user"] as? Map<String, Any?>)?.get("id")) == id(c.query["user_id"])) }
            .sortedByDescending { it["date"] as? String }
        ok(mapOf("items" to shown, "meta" to mapOf("current_page" to 1, "last_page" to 1, "total" to shown.size),
            "summary" to mapOf("hours" to all.sumOf { num(it["hours"]) ?: 0.0 }, "approved_hours" to all.filter { it["status"] == "approved" }.sumOf { num(it["hours"]) ?: 0.0 },
                "submitted_count" to all.count { it["status"] == "submitted" })))
    }
    route("POST", "$PRJ/{uuid}/time-entries") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val h = num(c.fields["hours"])
        if (h == null || h <= 0) return@route error(422, "VALIDATION", "La durée doit être positive.")
        val task = id(c.fields["task_id"])?.let { t -> rows(r, "tasks").firstOrNull { id(it["id"]) == t } }
        ok(timeView(add(rows(r, "time_entries"), mapOf("status" to "draft", "date" to LocalDate.now().toString(), "user" to userRef(c.user)) + c.fields +
            mapOf("task" to task?.let { mapOf("id" to it["id"], "title" to it["title"]) }))))
    }
    route("PATCH", "$PRJ/{uuid}/time-entries/{id}") { c -> one(prj(c), "time_entries", c)?.let { it.putAll(c.fields); ok(timeView(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}/time-entries/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "time_entries").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("POST", "$PRJ/{uuid}/time-entries/{id}/submit") { c -> one(prj(c), "time_entries", c)?.let { setTimeStatus(it, "submitted") } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/time-entries/{id}/approve") { c -> one(prj(c), "time_entries", c)?.let { setTimeStatus(it, "approved") } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/time-entries/{id}/reject") { c ->
        val e = one(prj(c), "time_entries", c) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["note"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Le motif est obligatoire.")
        e["rejection_note"] = c.fields["note"]
        setTimeStatus(e, "rejected")
    }
    // Validation groupée : seules les saisies soumises passent, les autres sont comptées à part.
    route("POST", "$PRJ/{uuid}/time-entries/approve") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val ids = (c.fields["ids"] as? List<Any?>).orEmpty().map(::id)
        val picked = rows(r, "time_entries").filter { id(it["id"]) in ids }
        val results = picked.map { e -> val okay = e["status"] == "submitted"; if (okay) e["status"] = "approved"
            mapOf("id" to e["id"], "ok" to okay, "status" to e["status"]) }
        ok(mapOf("approved" to results.count { it["ok"] == true }, "skipped" to results.count { it["ok"] != true }, "results" to results))
    }

    // Dépenses du projet.
    route("GET", "$PRJ/{uuid}/expense-types") { _ -> ok(mapOf("items" to table("project_expense_types"))) }
    route("GET", "$PRJ/{uuid}/expenses") { c ->
        prj(c)?.let { r -> ok(mapOf("items" to rows(r, "expenses").map(::expenseView), "totals" to expenseTotals(r))) } ?: error(404, "NOT_FOUND")
    }
    route("POST", "$PRJ/{uuid}/expenses") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val f = form(c)
        val amount = num(f["amount"])
        if (amount == null || amount <= 0) return@route error(422, "VALIDATION", "Le montant doit être positif.")
        val e = expenseView(add(rows(r, "expenses"), mapOf("date" to (f["date"] ?: LocalDate.now().toString()), "user" to userRef(c.user),
            "expense_type_id" to id(f["expense_type_id"]), "amount" to amount, "description" to f["description"], "is_billable" to (f["is_billable"] == "1")) +
            (if (c.raw.contains("filename=")) mapOf("attachment" to media("justificatif.jpg")) else emptyMap())))
        ok(mapOf("expense" to e, "totals" to expenseTotals(r)))
    }
    route("PATCH", "$PRJ/{uuid}/expenses/{id}") { c ->
        val r = prj(c); val e = one(r, "expenses", c) ?: return@route error(404, "NOT_FOUND")
        e.putAll(c.fields); ok(mapOf("expense" to expenseView(e), "totals" to expenseTotals(r!!)))
    }
    route("DELETE", "$PRJ/{uuid}/expenses/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "expenses").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("POST", "$PRJ/{uuid}/expenses/{id}/attachment") { c ->
        val r = prj(c); val e = one(r, "expenses", c) ?: return@route error(404, "NOT_FOUND")
        e["attachment"] = media("justificatif.jpg"); ok(mapOf("expense" to expenseView(e), "totals" to expenseTotals(r!!)))
    }

    // Matériel réservé : demandé, puis validé ou refusé.
    route("GET", "$PRJ/{uuid}/materials") { c -> prj(c)?.let { ok(mapOf("items" to rows(it, "materials"))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/materials") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val q = num(c.fields["quantity"])
        if ((c.fields["label"] as? String).isNullOrBlank() || q == null || q <= 0) return@route error(422, "VALIDATION", "Libellé et quantité sont obligatoires.")
        ok(mapOf("id" to add(rows(r, "materials"), c.fields + mapOf("status" to "pending", "created_at" to Instant.now().toString()))["id"]))
    }
    route("PATCH", "$PRJ/{uuid}/materials/{id}") { c -> one(prj(c), "materials", c)?.let { it.putAll(c.fields); ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$PRJ/{uuid}/materials/{id}") { c ->
        if (prj(c)?.let { r -> rows(r, "materials").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    for ((a, st) in listOf("validate" to "validated", "reject" to "rejected")) route("PATCH", "$PRJ/{uuid}/materials/{id}/$a") { c ->
        one(prj(c), "materials", c)?.let { it["status"] = st; ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND")
    }

    // Agenda : rendez-vous du projet (id « event_N ») et leurs pièces jointes.
    route("GET", "$PRJ/{uuid}/agenda-events") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        val events = rows(r, "events").map { e -> LinkedHashMap(e).apply { this["type"] = "event"; this["id"] = "event_${e["id"]}"
            this["sort_date"] = e["start_at"] } }
        val tasks = rows(r, "tasks").filter { it["due_date"] != null }.map { t -> mapOf("type" to "task", "id" to "task_${t["id"]}", "task_id" to t["id"],
            "title" to t["title"], "due_date" to t["due_date"], "status" to t["status"], "sort_date" to t["due_date"]) }
        ok(mapOf("items" to (events + tasks).sortedBy { it["sort_date"] as? String }, "timezone" to "Europe/Paris",
            "calendars" to listOf(mapOf("id" to 1, "name" to "Chantier", "color" to "#1F4E8C"))))
    }
    route("POST", "$PRJ/{uuid}/agenda-events") { c ->
        val r = prj(c) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["title"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Le titre est obligatoire.")
        ok(mapOf("id" to add(rows(r, "events"), c.fields)["id"]))
    }
    route("PUT", "$PRJ/{uuid}/agenda-events/{id}") { c -> one(prj(c), "events", c)?.let { it.putAll(c.fields); ok(mapOf("id" to it["id"])) } ?: error(404, "NOT_FOUND") }
    route("GET", "$PRJ/{uuid}/agenda-events/{id}/attachments") { c -> one(prj(c), "events", c)?.let { ok(mapOf("items" to rows(it, "attachments"))) } ?: error(404, "NOT_FOUND") }
    route("POST", "$PRJ/{uuid}/agenda-events/{id}/attachments") { c ->
        val e = one(prj(c), "events", c) ?: return@route error(404, "NOT_FOUND")
        rows(e, "attachments").add(media("piece-jointe.jpg")); ok(mapOf("items" to rows(e, "attachments")))
    }
    route("DELETE", "$PRJ/{uuid}/agenda-events/{id}/attachments/{media}") { c ->
        val e = one(prj(c), "events", c) ?: return@route error(404, "NOT_FOUND")
        if (rows(e, "attachments").removeIf { it["media_uuid"] == c.params["media"] }) ok(null) else error(404, "NOT_FOUND")
    }

    // Échéancier de paiement.
    route("GET", "$PRJ/{uuid}/payment-schedules") { c -> prj(c)?.let { ok(mapOf("schedules" to rows(it, "schedules"))) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$PRJ/{uuid}/payment-schedules/{id}/mark-paid") { c ->
        val s = one(prj(c), "schedules", c) ?: return@route error(404, "NOT_FOUND")
        if (s["status"] == "paid") return@route error(422, "ALREADY_PAID", "Échéance déjà payée.")
        s["status"] = "paid"; s["status_label"] = "Payée"
        ok(mapOf("schedule" to s))
    }
}
