// Affaires (ui/affaires : AffaireRepository, AffaireFieldRepository) : liste (recherche, statut en facettes, « toutes »,
// « dont je suis responsable », classées, client), fiche, création et modification, statut, avancement, classement,
// suppression, archives et restauration, équipe, heures de l'équipe, matériaux de chantier, réceptions et réserves,
// finance (facturation, échéancier, avenants, sous-traitance), rendez-vous, dossier AO, présence, rentabilité.
// Table : affaires ; les sous-listes (members, time_entries, materials, receptions, payment_schedules, amendments,
// agenda_events, obligations, documents) sont rangées dans la fiche.
package com.renmefen.stubs

private const val AFF = "api/v1/mobile/affaires"

/** Libellés des statuts d'une affaire. */
internal val AFFAIRE_STATUS = mapOf("en_cours" to "En cours", "termine" to "Terminé", "perdu" to "Perdu")

@Suppress("UNCHECKED_CAST")
fun StandIn.affairesRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toDoubleOrNull()?.toLong()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun aff(c: StandIn.Call) = find("affaires", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>)
    fun add(list: MutableList<MutableMap<String, Any?>>, fields: Map<String, Any?>) =
        LinkedHashMap(fields).also { it["id"] = (list.mapNotNull { x -> id(x["id"]) }.maxOrNull() ?: 0L) + 1; list.add(it) }
    fun sub(c: StandIn.Call, key: String, pk: String = "id") =
        aff(c)?.let { r -> rows(r, key).firstOrNull { id(it["id"]) == id(c.params[pk]) } }
    fun userName(u: Row?) = u?.let { listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") }
    fun user(v: Any?) = table("users").firstOrNull { id(it["id"]) == id(v) }
    fun statusLabel(s: Any?) = AFFAIRE_STATUS[s] ?: s
    val can = mapOf("update" to true, "delete" to true, "archive" to true, "invoice" to true,
        "materials_create" to true, "materials_validate" to true, "materials_reject" to true, "materials_delete" to true,
        "receptions_create" to true, "receptions_sign" to true, "receptions_delete" to true, "reserves_create" to true,
        "reserves_lift" to true, "reserves_delete" to true, "members_add" to true, "members_update" to true,
        "members_remove" to true, "time_approve" to true, "agenda_create" to true, "agenda_update" to true,
        "agenda_delete" to true, "agenda_attachments_add" to true, "agenda_attachments_delete" to true,
        "obligations_create" to true, "obligations_delete" to true, "documents_create" to true)

    val natureLabels = mapOf("labor" to "Main-d'œuvre", "supply" to "Fournitures", "fee" to "Frais")

    /** Dossier GED de l'affaire, sous « Chantiers » : créé au premier besoin. */
    fun gedFolder(r: Row) = table("media_folders").firstOrNull { it["entity"] == "affaire:${r["uuid"]}" }
        ?: insert("media_folders", mapOf("name" to "${r["code"]} · ${r["name"]}", "parent_id" to find("media_folders", "name", "Chantiers")?.get("id"),
            "access" to "all", "entity" to "affaire:${r["uuid"]}"))

    /** Champs calculés d'une affaire : client, responsable, libellé de statut, droits. */
    fun view(r: Row): Row {
        val customer = table("customers").firstOrNull { id(it["id"]) == id(r["customer_id"]) || (r["customer_uuid"] != null && it["uuid"] == r["customer_uuid"]) }
        r["customer_id"] = customer?.get("id") ?: r["customer_id"]
        r["customer_uuid"] = customer?.get("uuid")
        r["customer_name"] = customer?.get("name")
        r["customer"] = customer?.let { mapOf("uuid" to it["uuid"], "name" to it["name"], "phone" to it["phone"], "email" to it["email"]) }
        val manager = user(r["manager_id"])
        r["manager_name"] = userName(manager)
        r["manager"] = manager?.let { mapOf("id" to it["id"], "name" to userName(it), "email" to it["email"]) }
        r["status_label"] = statusLabel(r["status"])
        r["members"] = rows(r, "team").map { m -> mapOf("id" to m["user_id"], "name" to m["name"], "role" to m["role"], "role_label" to m["role_label"]) }
        // Valeurs du formulaire d'édition (customer_id, manager_id… sont déjà sur la ligne).
        r["member_ids"] = rows(r, "team").map { it["user_id"] }
        r["can"] = can
        val uuid = r["uuid"]
        r["conversation"] = table("conversations").firstOrNull { (it["linked"] as? Map<String, Any?>)?.get("uuid") == uuid }?.let { cv ->
            mapOf("uuid" to cv["uuid"], "messages_count" to table("messages").count { it["conversation_uuid"] == cv["uuid"] }, "unread_count" to 0) }
        // Devis et factures : les documents rattachés à l'affaire.
        r["commercial"] = table("documents").filter { it["affaire_uuid"] == uuid }.map { d ->
            mapOf("uuid" to d["uuid"], "number" to d["number"], "type" to d["type"], "status" to d["status"], "date" to d["date"],
                "total_ht" to d["total_ht"], "total_ttc" to d["total_ttc"]) }
        val today = java.time.LocalDate.now().toString()
        r["obligations"] = rows(r, "obligations").onEach { o ->
            o["is_overdue"] = o["is_done"] != true && (o["due_date"] as? String)?.takeIf { it.isNotBlank() }?.let { it < today } == true }
        // Photos du chantier : fichiers GED rattachés à l'affaire (rangés dans son dossier), les plus récents d'abord.
        val files = table("media_files").filter { it["affaire_uuid"] == uuid }
        r["ged"] = mapOf("root_folder_id" to gedFolder(r)["id"], "files_count" to files.size, "recent_files" to files.reversed().take(5))
        // Suivi par nature : vente de la feuille de chiffrage (déboursé × coefficient).
        val lines = (find("chiffrages", "owner", uuid as String?)?.get("lines") as? List<Map<String, Any?>>).orEmpty()
        r["stats"] = mapOf("by_nature" to lines.filter { it["nature"] != null }.groupBy { it["nature"] as String }.map { (n, ls) ->
            mapOf("nature" to n, "label" to natureLabels[n], "invoiced" to 0.0,
                "sheet" to ls.sumOf { (num(it["quantity"]) ?: 0.0) * (num(it["cost_unit"]) ?: 0.0) * (num(it["coef"]) ?: 1.0) }) })
        // Appel d'offres d'origine : celui que nomme l'affaire, ou celui qui, gagné, l'a ouverte.
        val ao = find("appels_offres", "uuid", r["appel_offre_uuid"] as String?)
            ?: table("appels_offres").firstOrNull { (it["affaire"] as? Map<String, Any?>)?.get("uuid") == uuid }
        r["appel_offre"] = ao?.let { a -> mapOf("uuid" to a["uuid"], "code" to (a["code"] ?: a["reference"]), "name" to a["name"]) }
        r["ao_documents"] = (ao?.get("documents") as? List<Any?>).orEmpty()
        return r
    }
    fun listItem(r: Row) = view(r).filterKeys { it !in setOf("team", "time_entries", "materials", "receptions", "payment_schedules", "amendments",
        "agenda_events", "commercial", "obligations", "ged", "stats", "ao_documents") }

    /** Le formulaire envoie le chantier à plat (site_address, site_postal_code, site_city) : rangé dans « site ». */
    fun site(r: Row): Row {
        val site = LinkedHashMap((r["site"] as? Map<String, Any?>).orEmpty())
        for (k in listOf("address", "postal_code", "city")) if (r.containsKey("site_$k")) site[k] = r.remove("site_$k")
        r["site"] = site
        site["city"]?.let { r["city"] = it }
        return r
    }

    route("GET", AFF) { c ->
        val q = c.query["q"]
        val statuses = c.query["status"]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val me = id(c.user?.get("id"))
        val scoped = table("affaires").map(::view).filter { r ->
            (c.query["show_archived"] == "1" || r["archived_at"] == null) &&
                // Sans « scope=all », l'utilisateur ne voit que les affaires dont il est responsable ou membre.
                (c.query["scope"] == "all" || id(r["manager_id"]) == me || rows(r, "team").any { id(it["user_id"]) == me }) &&
                (c.query["manager_id"].isNullOrBlank() || id(r["manager_id"]) == id(c.query["manager_id"])) &&
                (c.query["customer_id"].isNullOrBlank() || r["customer_uuid"] == c.query["customer_id"] || id(r["customer_id"]) == id(c.query["customer_id"])) &&
                (q.isNullOrBlank() || listOf("code", "name", "city").any { (r[it] as? String)?.contains(q, true) == true })
        }
        val all = scoped.filter { statuses.isEmpty() || it["status"] in statuses }
        val per = c.query["per_page"]?.toIntOrNull() ?: 25
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        ok(mapOf(
            "items" to all.drop((p - 1) * per).take(per).map(::listItem),
            "total" to all.size,
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to all.size, "has_more" to (p < last)),
            "facets" to mapOf("status" to scoped.groupingBy { it["status"] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }
                .map { (k, n) -> mapOf("key" to k, "label" to statusLabel(k), "count" to n) }),
            "can" to mapOf("create" to true, "update" to true),
        ))
    }
    route("GET", "$AFF/archived") { _ ->
        val rows = table("affaires").filter { it["archived_at"] != null }.map(::view).map { r ->
            mapOf("uuid" to r["uuid"], "reference" to r["code"], "name" to r["name"], "customer" to r["customer_name"], "archived_at" to r["archived_at"]) }
        ok(mapOf("items" to rows, "meta" to mapOf("current_page" to 1, "last_page" to 1, "total" to rows.size), "can" to mapOf("restore" to true)))
    }
    route("POST", "$AFF/{uuid}/restore") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        r["archived_at"] = null
        ok(mapOf("id" to r["uuid"]))
    }

    // ---- rentabilité : marché (budget), heures validées au taux de l'équipe, matériaux validés ----
    fun profit(r: Row): Map<String, Any?> {
        val v = view(r)
        val hours = rows(r, "time_entries").filter { it["status"] == "approved" }.sumOf { num(it["hours"]) ?: 0.0 }
        val labor = hours * 45.0
        val material = rows(r, "materials").filter { it["status"] == "validated" }.sumOf { (num(it["quantity"]) ?: 0.0) * (num(it["cost_price"]) ?: 0.0) }
        val marche = num(r["budget"]) ?: 0.0
        val billed = rows(r, "payment_schedules").filter { it["invoice"] != null }.sumOf { num(it["amount_ht"]) ?: 0.0 }
        val cost = labor + material
        return mapOf("id" to r["id"], "uuid" to r["uuid"], "code" to r["code"], "name" to r["name"], "status" to r["status"],
            "customer" to v["customer_name"], "manager" to v["manager_name"], "manager_id" to r["manager_id"], "progress" to r["progress"],
            "start_date" to r["start_date"], "marche" to marche, "billed" to billed, "hours" to hours, "labor_cost" to labor,
            "material_cost" to material, "cost_real" to cost, "margin_real" to marche - cost,
            "margin_pct" to (if (marche > 0) (marche - cost) / marche * 100 else null), "budget" to r["budget"])
    }
    route("GET", "$AFF/profitability") { c ->
        val q = c.query["q"]
        val sort = c.query["sort"] ?: "margin_pct"
        val items = table("affaires").filter { r ->
            r["archived_at"] == null && (c.query["status"].isNullOrBlank() || r["status"] == c.query["status"]) &&
                (c.query["manager_id"].isNullOrBlank() || id(r["manager_id"]) == id(c.query["manager_id"])) &&
                (q.isNullOrBlank() || listOf("code", "name").any { (r[it] as? String)?.contains(q, true) == true })
        }.map(::profit).sortedWith(compareBy<Map<String, Any?>> { (it[sort] as? Comparable<Any>) }.let { if (c.query["dir"] == "desc") it.reversed() else it })
        ok(mapOf("items" to items, "totals" to mapOf("marche" to items.sumOf { num(it["marche"]) ?: 0.0 },
            "cost" to items.sumOf { num(it["cost_real"]) ?: 0.0 }, "margin" to items.sumOf { num(it["margin_real"]) ?: 0.0 }),
            "sort_options" to listOf(mapOf("key" to "margin_pct", "label" to "Marge %"), mapOf("key" to "name", "label" to "Nom"))))
    }
    route("GET", "$AFF/{uuid}/profitability") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("affaire" to profit(r), "labor_by_category" to emptyList<Any>()))
    }
    route("GET", "$AFF/{uuid}") { c -> aff(c)?.let { ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", AFF) { c ->
        if ((c.fields["name"] as? String).isNullOrBlank())
            return@route StandIn.Reply(422, mapOf("success" to false, "error" to mapOf("code" to "VALIDATION_ERROR",
                "message" to "Le nom est obligatoire.", "fields" to mapOf("name" to listOf("Le nom est obligatoire.")))))
        ok(view(site(insert("affaires", mapOf("code" to "AFF-" + (table("affaires").size + 1), "status" to "en_cours", "progress" to 0,
            "manager_id" to c.user?.get("id")) + c.fields))))
    }
    route("PATCH", "$AFF/{uuid}") { c -> aff(c)?.let { it.putAll(c.fields); ok(view(site(it))) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$AFF/{uuid}/status") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        r["status"] = c.fields["status"]
        ok(mapOf("uuid" to r["uuid"], "status" to r["status"], "status_label" to statusLabel(r["status"])))
    }
    route("PATCH", "$AFF/{uuid}/progress") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        r["progress"] = id(c.fields["progress"])
        ok(mapOf("uuid" to r["uuid"], "progress" to r["progress"]))
    }
    for ((path, on) in listOf("archive" to true, "unarchive" to false)) route("POST", "$AFF/{uuid}/$path") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        r["archived_at"] = if (on) "2026-12-16T10:00:00Z" else null
        ok(mapOf("uuid" to r["uuid"], "archived_at" to r["archived_at"]))
    }
    route("DELETE", "$AFF/{uuid}") { c ->
        if (table("affaires").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- équipe ----
    route("GET", "$AFF/users/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("users").filter { userName(it)!!.contains(q, true) || (it["email"] as? String)?.contains(q, true) == true }
            .map { mapOf("id" to it["id"], "name" to userName(it), "email" to it["email"]) }))
    }
    val roles = listOf(mapOf("key" to "chef_chantier", "label" to "Chef de chantier"), mapOf("key" to "ouvrier", "label" to "Ouvrier"),
        mapOf("key" to "conducteur", "label" to "Conducteur de travaux"))
    route("GET", "$AFF/{uuid}/members") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("manager_id" to r["manager_id"], "items" to rows(r, "team").map { it + ("can" to mapOf("change_role" to true, "delete" to true)) }, "roles" to roles,
            "can" to mapOf("add" to true, "update" to true, "remove" to true)))
    }
    route("POST", "$AFF/{uuid}/members") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val u = user(c.fields["user_id"]) ?: return@route error(422, "VALIDATION_ERROR", "Utilisateur inconnu.")
        if (rows(r, "team").any { id(it["user_id"]) == id(u["id"]) }) return@route error(422, "ALREADY_MEMBER", "Déjà membre de l'équipe.")
        add(rows(r, "team"), mapOf("user_id" to u["id"], "name" to userName(u), "email" to u["email"], "role" to c.fields["role"],
            "role_label" to roles.firstOrNull { it["key"] == c.fields["role"] }?.get("label")))
        ok(null)
    }
    route("PATCH", "$AFF/{uuid}/members/{id}") { c ->
        val m = sub(c, "team") ?: return@route error(404, "NOT_FOUND")
        m.putAll(c.fields); m["role_label"] = roles.firstOrNull { it["key"] == m["role"] }?.get("label")
        ok(null)
    }
    route("DELETE", "$AFF/{uuid}/members/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "team").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- heures de l'équipe ----
    fun entryView(e: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val s = e["status"]
        e["status_label"] = mapOf("draft" to "Brouillon", "submitted" to "Soumise", "approved" to "Validée", "rejected" to "Refusée")[s]
        e["can"] = mapOf("submit" to (s == "draft" || s == "rejected"), "approve" to (s == "submitted"), "reject" to (s == "submitted"),
            "edit" to (s != "approved"))
        return e
    }
    route("GET", "$AFF/{uuid}/time-entries") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val items = rows(r, "time_entries").map(::entryView).filter { c.query["status"] == null || it["status"] == c.query["status"] }
        ok(mapOf("items" to items, "summary" to mapOf("hours" to items.sumOf { num(it["hours"]) ?: 0.0 },
            "approved_hours" to items.filter { it["status"] == "approved" }.sumOf { num(it["hours"]) ?: 0.0 },
            "pending_count" to items.count { it["status"] == "submitted" })))
    }
    route("POST", "$AFF/{uuid}/time-entries/approve") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val ids = (c.fields["ids"] as? List<Any?>).orEmpty().map(::id)
        val picked = rows(r, "time_entries").filter { id(it["id"]) in ids }
        val done = picked.filter { it["status"] == "submitted" }.onEach { it["status"] = "approved" }
        ok(mapOf("approved" to done.size, "skipped" to picked.size - done.size))
    }
    for ((action, from, to) in listOf(Triple("approve", "submitted", "approved"), Triple("reject", "submitted", "rejected"),
        Triple("submit", "draft|rejected", "submitted"))) route("POST", "$AFF/{uuid}/time-entries/{id}/$action") { c ->
        val e = sub(c, "time_entries") ?: return@route error(404, "NOT_FOUND")
        if (e["status"] !in from.split('|')) return@route error(422, "INVALID_STATUS", "Action impossible sur cette saisie.")
        e["status"] = to
        if (action == "reject") e["rejection_note"] = c.fields["note"]
        ok(null)
    }
    route("PATCH", "$AFF/{uuid}/time-entries/{id}") { c -> sub(c, "time_entries")?.let { it.putAll(c.fields); ok(null) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$AFF/{uuid}/time-entries/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "time_entries").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- matériaux de chantier ----
    val categories = listOf(mapOf("id" to 1L, "name" to "Matériaux", "color" to "#2563EB", "nature" to "supply"),
        mapOf("id" to 2L, "name" to "Location", "color" to "#F59E0B", "nature" to "rental"))
    route("GET", "$AFF/{uuid}/materials/categories") { _ -> ok(mapOf("categories" to categories)) }
    route("GET", "$AFF/{uuid}/materials") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val items = rows(r, "materials").onEach { m ->
            m["total_sell"] = (num(m["quantity"]) ?: 0.0) * (num(m["sell_price"]) ?: 0.0)
            m["total_cost"] = (num(m["quantity"]) ?: 0.0) * (num(m["cost_price"]) ?: 0.0)
            m["can_validate"] = m["status"] == "pending"
        }
        val cats = (categories + mapOf("id" to null, "name" to "Sans catégorie")).mapNotNull { cat ->
            items.filter { id(it["category_id"]) == cat["id"] || (cat["id"] == null && categories.none { k -> k["id"] == id(it["category_id"]) }) }
                .takeIf { it.isNotEmpty() }?.let { cat + ("items" to it) } }
        // Totaux des seules lignes validées : « Le matériel et les dépenses validés sont affectés aux coûts de l'affaire » (écran de l'app).
        val counted = items.filter { it["status"] == "validated" }
        val sell = counted.sumOf { num(it["total_sell"]) ?: 0.0 }; val cost = counted.sumOf { num(it["total_cost"]) ?: 0.0 }
        ok(mapOf("lots" to emptyList<Any>(), "unassigned" to cats, "totals" to mapOf("sell" to sell, "cost" to cost, "margin" to sell - cost),
            "can" to mapOf("create" to true, "validate" to true, "reject" to true, "delete" to true)))
    }
    // En multipart (photo), les champs texte du formulaire sont lus et la photo est notée sous son nom.
    fun fieldsWithPhoto(c: StandIn.Call) = if (c.body == null) c.form +
        ("photo" to mapOf("media_uuid" to java.util.UUID.randomUUID().toString(), "name" to Regex("filename=\"([^\"]*)\"").find(c.raw)?.groupValues?.get(1), "mime_type" to "image/jpeg")) else c.fields
    route("POST", "$AFF/{uuid}/materials") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(add(rows(r, "materials"), fieldsWithPhoto(c) + mapOf("status" to "pending")))
    }
    route("PATCH", "$AFF/{uuid}/materials/{id}/validate") { c ->
        val m = sub(c, "materials") ?: return@route error(404, "NOT_FOUND")
        m.putAll(c.fields); m["status"] = "validated"; ok(null)
    }
    route("PATCH", "$AFF/{uuid}/materials/{id}/reject") { c ->
        val m = sub(c, "materials") ?: return@route error(404, "NOT_FOUND")
        m["status"] = "rejected"; ok(null)
    }
    route("DELETE", "$AFF/{uuid}/materials/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "materials").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- réceptions et réserves ----
    fun receptionView(p: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val reserves = rows(p, "reserves")
        p["open_reserves"] = reserves.count { it["is_lifted"] != true }
        p["total_reserves"] = reserves.size
        p["type_label"] = mapOf("provisional" to "Réception provisoire", "final" to "Réception définitive", "with_reserves" to "Réception avec réserves")[p["type"]] ?: p["type"]
        p["status_label"] = if (p["status"] == "signed") "Signé" else "Brouillon"
        return p
    }
    route("GET", "$AFF/{uuid}/receptions") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("receptions" to rows(r, "receptions").map(::receptionView), "can" to mapOf("create" to true, "sign" to true, "delete" to true)))
    }
    route("POST", "$AFF/{uuid}/receptions") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("reception" to receptionView(add(rows(r, "receptions"), c.fields + mapOf("status" to "draft")))))
    }
    route("POST", "$AFF/{uuid}/receptions/{id}/sign") { c ->
        val p = sub(c, "receptions") ?: return@route error(404, "NOT_FOUND")
        p["status"] = "signed"; ok(mapOf("reception" to receptionView(p)))
    }
    route("DELETE", "$AFF/{uuid}/receptions/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "receptions").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("POST", "$AFF/{uuid}/receptions/{id}/reserves") { c ->
        val p = sub(c, "receptions") ?: return@route error(404, "NOT_FOUND")
        ok(add(rows(p, "reserves"), fieldsWithPhoto(c) + mapOf("is_lifted" to false)))
    }
    route("PATCH", "$AFF/{uuid}/receptions/{id}/reserves/{rid}/lift") { c ->
        val p = sub(c, "receptions") ?: return@route error(404, "NOT_FOUND")
        val v = rows(p, "reserves").firstOrNull { id(it["id"]) == id(c.params["rid"]) } ?: return@route error(404, "NOT_FOUND")
        v["is_lifted"] = c.fields["lifted"] == true
        v["lifted_at"] = if (v["is_lifted"] == true) "2026-12-16" else null
        v["lift_note"] = c.fields["lift_note"]
        ok(mapOf("reception" to receptionView(p)))
    }
    route("DELETE", "$AFF/{uuid}/receptions/{id}/reserves/{rid}") { c ->
        val p = sub(c, "receptions") ?: return@route error(404, "NOT_FOUND")
        if (rows(p, "reserves").removeIf { id(it["id"]) == id(c.params["rid"]) }) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- finance : facturation, échéancier, avenants, sous-traitance ----
    route("GET", "$AFF/{uuid}/billing") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val billed = rows(r, "payment_schedules").filter { it["invoice"] != null }.sumOf { num(it["amount_ht"]) ?: 0.0 }
        val marche = num(r["budget"]) ?: 0.0
        ok(mapOf("situations" to emptyList<Any>(), "marche" to marche, "billed" to billed, "remaining" to marche - billed,
            "amendments_total" to rows(r, "amendments").filter { it["status"] == "accepted" }.sumOf { num(it["amount_ht"]) ?: 0.0 }))
    }
    fun scheduleView(x: MutableMap<String, Any?>): MutableMap<String, Any?> {
        x["amount_ttc"] = (num(x["amount_ht"]) ?: 0.0) * (1 + (num(x["vat_rate"]) ?: 20.0) / 100)
        x["status_label"] = mapOf("pending" to "À facturer", "invoiced" to "Facturée", "paid" to "Payée")[x["status"]]
        return x
    }
    route("GET", "$AFF/{uuid}/payment-schedules") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("schedules" to rows(r, "payment_schedules").map(::scheduleView), "can" to mapOf("create" to true, "invoice" to true, "delete" to true, "mark_paid" to true)))
    }
    route("POST", "$AFF/{uuid}/payment-schedules") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        add(rows(r, "payment_schedules"), c.fields + mapOf("status" to "pending")); ok(null)
    }
    route("POST", "$AFF/{uuid}/payment-schedules/{id}/invoice") { c ->
        val x = sub(c, "payment_schedules") ?: return@route error(404, "NOT_FOUND")
        if (x["invoice"] != null) return@route error(422, "ALREADY_INVOICED", "Échéance déjà facturée.")
        val doc = insert("documents", mapOf("type" to "invoice", "number" to "F-2026-" + (200 + table("documents").size), "status" to "draft",
            "total_ht" to x["amount_ht"], "affaire_uuid" to c.params["uuid"]))
        x["invoice"] = mapOf("uuid" to doc["uuid"], "number" to doc["number"], "status" to "draft", "total_ttc" to scheduleView(x)["amount_ttc"])
        x["status"] = "invoiced"
        ok(mapOf("invoice_uuid" to doc["uuid"], "invoice_number" to doc["number"]))
    }
    route("PATCH", "$AFF/{uuid}/payment-schedules/{id}/mark-paid") { c ->
        val x = sub(c, "payment_schedules") ?: return@route error(404, "NOT_FOUND")
        x["status"] = "paid"; ok(null)
    }
    route("DELETE", "$AFF/{uuid}/payment-schedules/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "payment_schedules").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$AFF/{uuid}/amendments") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val list = rows(r, "amendments").onEach { it["status_label"] = mapOf("draft" to "Brouillon", "accepted" to "Accepté", "refused" to "Refusé")[it["status"]] }
        ok(mapOf("amendments" to list, "total_accepted" to list.filter { it["status"] == "accepted" }.sumOf { num(it["amount_ht"]) ?: 0.0 },
            "can" to mapOf("create" to true, "update" to true, "delete" to true)))
    }
    route("POST", "$AFF/{uuid}/amendments") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val list = rows(r, "amendments")
        add(list, c.fields + mapOf("status" to (c.fields["status"] ?: "draft"), "number" to list.size + 1)); ok(null)
    }
    route("PATCH", "$AFF/{uuid}/amendments/{id}") { c -> sub(c, "amendments")?.let { it.putAll(c.fields); ok(null) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$AFF/{uuid}/amendments/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "amendments").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$AFF/{uuid}/subcontracts") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val list = rows(r, "subcontracts")
        ok(mapOf("subcontracts" to list, "totals" to mapOf("amount" to list.sumOf { num(it["amount_ht"]) ?: 0.0 },
            "cost" to list.sumOf { num(it["real_cost"]) ?: 0.0 })))
    }

    // ---- rendez-vous de l'affaire ----
    val calendars = listOf(mapOf("id" to 1L, "name" to "Chantiers", "color" to "#2563EB"))
    fun eventView(e: MutableMap<String, Any?>): MutableMap<String, Any?> {
        e["type"] = "event"
        e["calendar"] = calendars.firstOrNull { it["id"] == id(e["calendar_id"]) }
        e["can"] = mapOf("update" to true, "delete" to true)
        return e
    }
    route("GET", "$AFF/{uuid}/agenda-events") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("items" to rows(r, "agenda_events").map(::eventView).sortedBy { it["start_at"] as? String }, "calendars" to calendars,
            "timezone" to "Europe/Paris", "can" to mapOf("create" to true)))
    }
    route("POST", "$AFF/{uuid}/agenda-events") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["title"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION_ERROR", "Le titre est obligatoire.")
        ok(eventView(add(rows(r, "agenda_events"), c.fields)))
    }
    route("PUT", "$AFF/{uuid}/agenda-events/{id}") { c -> sub(c, "agenda_events")?.let { it.putAll(c.fields); ok(eventView(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$AFF/{uuid}/agenda-events/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "agenda_events").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$AFF/{uuid}/agenda-events/{id}/attachments") { c ->
        val e = sub(c, "agenda_events") ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("items" to rows(e, "attachments")))
    }
    route("POST", "$AFF/{uuid}/agenda-events/{id}/attachments") { c ->
        val e = sub(c, "agenda_events") ?: return@route error(404, "NOT_FOUND")
        val part = Regex("filename=\"([^\"]*)\"(?:\r\nContent-Type: ([^\r\n]+))?").find(c.raw) ?: return@route error(422, "VALIDATION_ERROR", "Fichier manquant.")
        rows(e, "attachments").add(linkedMapOf("media_uuid" to java.util.UUID.randomUUID().toString(), "name" to part.groupValues[1],
            "mime_type" to part.groupValues[2].ifEmpty { null }))
        ok(mapOf("items" to rows(e, "attachments")))
    }
    route("DELETE", "$AFF/{uuid}/agenda-events/{id}/attachments/{media}") { c ->
        val e = sub(c, "agenda_events") ?: return@route error(404, "NOT_FOUND")
        if (!rows(e, "attachments").removeIf { it["media_uuid"] == c.params["media"] }) return@route error(404, "NOT_FOUND")
        ok(mapOf("items" to rows(e, "attachments")))
    }

    // Dossier d'appel d'offres de l'affaire : pièces, obligations et analyse de l'AO d'origine.
    route("GET", "$AFF/{uuid}/ao") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val ao = find("appels_offres", "uuid", (view(r)["appel_offre"] as? Map<String, Any?>)?.get("uuid") as String?)
            ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("reference" to ao["ao_reference"], "statut_label" to (ao["status_label"] ?: TENDER_STATUS[ao["status"]] ?: ao["status"]), "analysis" to ao["analysis"],
            "documents" to (ao["documents"] ?: emptyList<Any?>()), "obligations" to (ao["obligations"] ?: emptyList<Any?>())))
    }

    // ---- discussion, photos, documents rattachés, obligations ----
    route("POST", "$AFF/{uuid}/conversation") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val cv = table("conversations").firstOrNull { (it["linked"] as? Map<String, Any?>)?.get("uuid") == r["uuid"] }
            ?: insert("conversations", mapOf("type" to "group", "is_archived" to false, "title" to r["name"],
                "linked" to mapOf("type" to "affaire", "uuid" to r["uuid"], "code" to r["code"], "name" to r["name"]),
                "participants" to listOf(mapOf("id" to id(c.user?.get("id")), "name" to userName(c.user), "role" to null))))
        ok(cv)
    }
    route("POST", "$AFF/{uuid}/files") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val name = Regex("filename=\"([^\"]*)\"").find(c.raw)?.groupValues?.get(1) ?: return@route error(422, "VALIDATION_ERROR", "Fichier manquant.")
        val f = insert("media_files", mapOf("original_filename" to name, "mime_type" to "image/jpeg", "kind" to "image", "is_image" to true,
            "affaire_uuid" to r["uuid"], "folder_id" to gedFolder(r)["id"], "uploaded_by_name" to userName(c.user), "created_at" to java.time.LocalDate.now().toString()))
        ok(mapOf("file" to f, "files_count" to table("media_files").count { it["affaire_uuid"] == r["uuid"] }))
    }
    route("GET", "$AFF/documents/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("documents").filter { d -> d["direction"] == "selling" &&
            listOf(d["number"], d["customer"], d["title"]).any { (it as? String)?.contains(q, true) == true } || d["uuid"] == q }
            .map { d -> mapOf("id" to d["id"], "uuid" to d["uuid"], "document_number" to d["number"], "date" to d["date"],
                "total" to d["total_ttc"], "type" to d["type"], "customer" to d["customer"]) }))
    }
    route("POST", "$AFF/{uuid}/documents") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val d = find("documents", "uuid", c.fields["document_uuid"] as String?) ?: return@route error(404, "NOT_FOUND")
        d["affaire_uuid"] = r["uuid"]; ok(null)
    }
    route("DELETE", "$AFF/{uuid}/documents/{doc}") { c ->
        val d = find("documents", "uuid", c.params["doc"])?.takeIf { it["affaire_uuid"] == c.params["uuid"] } ?: return@route error(404, "NOT_FOUND")
        d["affaire_uuid"] = null; ok(null)
    }
    route("POST", "$AFF/{uuid}/obligations") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["label"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION_ERROR", "Le libellé est obligatoire.")
        ok(add(rows(r, "obligations"), c.fields + mapOf("is_done" to false)))
    }
    route("POST", "$AFF/{uuid}/obligations/{id}") { c ->
        val o = sub(c, "obligations") ?: return@route error(404, "NOT_FOUND")
        val multipart = c.body == null
        val done = if (multipart) c.form["is_done"] == "1" else c.fields["is_done"] == true
        if (done && o["requires_proof"] == true && !c.raw.contains("filename=")) return@route error(422, "PROOF_REQUIRED", "Une preuve est exigée.")
        o["is_done"] = done
        o["done_at"] = if (done) java.time.LocalDate.now().toString() else null
        if (c.raw.contains("filename=")) o["proof_media_uuid"] = java.util.UUID.randomUUID().toString()
        c.fields["proof_note"]?.let { o["proof_note"] = it }
        ok(mapOf("id" to o["id"], "is_done" to o["is_done"], "proof_media_uuid" to o["proof_media_uuid"], "proof_note" to o["proof_note"]))
    }
    route("DELETE", "$AFF/{uuid}/obligations/{id}") { c ->
        if (aff(c)?.let { r -> rows(r, "obligations").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }

    // ---- présence sur chantier (arrivée, départ) ----
    route("POST", "$AFF/{uuid}/presence") { c ->
        val r = aff(c) ?: return@route error(404, "NOT_FOUND")
        val arrived = c.fields["arrived_at"] as? String; val left = c.fields["left_at"] as? String
        val hours = if (arrived != null && left != null) runCatching {
            java.time.Duration.between(java.time.OffsetDateTime.parse(arrived), java.time.OffsetDateTime.parse(left)).toMinutes() / 60.0
        }.getOrNull() else null
        val p = add(rows(r, "presences"), mapOf("date" to (arrived ?: left)?.take(10), "arrived_at" to arrived, "left_at" to left,
            "suggested_hours" to hours, "status" to "pending", "user_id" to c.user?.get("id")))
        ok(p + ("pending_presences" to rows(r, "presences").count { it["status"] == "pending" }))
    }
}
