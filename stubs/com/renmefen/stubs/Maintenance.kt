// Maintenance (ui/maintenance : MaintenanceRepository) : contrats (liste, fiche, cycle de vie), passages d'inspection
// (liste, fiche, résultats, clôture), éléments (fiche, scan) et interventions de contrat. Tables maint_contracts,
// maint_schedules (résultats et leurs photos inclus), maint_photo_files (contenu des photos), maint_elements ; les interventions sont celles de Interventions.kt.
package com.renmefen.stubs

/**
 * Registers mock handlers for the mobile maintenance API on StandIn, backed by named in-memory
 * tables: contracts, inspection schedules with their results and photos, plans and sites, elements
 * and element tickets, plus the shared interventions, tickets, documents, users and customers
 * tables. The local helpers detail and inspection write computed permission flags, counts and
 * stats into a contract or schedule row before it is returned. The routes then change rows by
 * assigning into their maps. Data written by one route is read by another: report-customization
 * feeds the PDF route, and uploaded photo bytes in maint_photo_files are served back by id through
 * the file route.
 */
private const val MNT = "api/v1/mobile/maintenance"

@Suppress("UNCHECKED_CAST")
fun StandIn.maintenanceRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun contract(uuid: String?) = find("maint_contracts", "uuid", uuid)
    fun schedules(uuid: String?) = table("maint_schedules").filter { it["contract_uuid"] == uuid }
    fun results(s: Row) = s.getOrPut("results") { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>
    // Droits servis comme le serveur : chaque action de cycle de vie selon le statut.
    fun detail(c: Row): Row {
        val st = c["status"]
        c["can"] = mapOf("activate" to (st == "draft" || st == "suspended"), "suspend" to (st == "active"),
            "terminate" to (st == "active" || st == "suspended"), "generate_schedules" to (st == "active"), "ticket_create" to (st != "terminated"))
        c["inspections_count"] = schedules(c["uuid"] as String?).size
        c["elements_count"] = table("maint_elements").count { it["contract_uuid"] == c["uuid"] }
        return c
    }
    fun matches(r: Row, q: String?) = q.isNullOrBlank() || listOf("reference", "name", "customer", "customer_site").any { (r[it] as? String)?.contains(q, true) == true }
    fun summary(c: Row) = c.filterKeys { it in setOf("uuid", "reference", "name", "status", "contract_mode", "customer", "customer_site",
        "start_date", "end_date", "next_visit_at", "assigned_to", "assigned_to_name", "customer_uuid") }
    fun inspection(s: Row): Row {
        val res = results(s)
        s["stats"] = mapOf("total" to res.size, "done" to res.count { it["status"] != null && it["status"] != "pending" },
            "conform" to res.count { it["status"] == "conform" }, "non_conform" to res.count { it["status"] == "non_conform" })
        s["results_count"] = res.size
        val c = contract(s["contract_uuid"] as String?)
        s["contract"] = c?.let { mapOf("uuid" to it["uuid"], "reference" to it["reference"], "name" to it["name"]) }
        s["can"] = mapOf("update" to (s["status"] != "completed"), "complete" to (s["status"] != "completed"))
        s["signature_policy"] = mapOf("required" to false, "function_required" to false)
        return s
    }

    route("GET", "$MNT/contracts") { c ->
        val q = c.query["q"]
        val sort = if (c.query["sort"] == "name") "name" else "reference"
        val all = table("maint_contracts").filter { r ->
            r["archived_at"] == null && matches(r, q) && (c.query["status"].isNullOrBlank() || r["status"] == c.query["status"]) &&
                (c.query["assigned"] != "me" || id(r["assigned_to"]) == id(c.user?.get("id")))
        }.sortedBy { it[sort] as? String }
        val per = c.query["per_page"]?.toIntOrNull() ?: 100
        val p = c.query["page"]?.toIntOrNull() ?: 1
        ok(mapOf("items" to all.drop((p - 1) * per).take(per).map(::summary), "can" to mapOf("create" to true), "applied_sort" to sort,
            "sort_options" to listOf(mapOf("key" to "reference", "label" to "Référence"), mapOf("key" to "name", "label" to "Nom")),
            "meta" to mapOf("current_page" to p, "last_page" to maxOf(1, (all.size + per - 1) / per), "total" to all.size)))
    }
    // Archives (écran commun ArchivesScreen) : avant la route par uuid, que « archived » prendrait sinon.
    route("GET", "$MNT/contracts/archived") { c ->
        val rows = table("maint_contracts").filter { it["archived_at"] != null && matches(it, c.query["q"]) }
        ok(mapOf("items" to rows.map { it.filterKeys { k -> k in setOf("uuid", "reference", "name", "customer", "archived_at") } },
            "meta" to mapOf("total" to rows.size), "can" to mapOf("restore" to true)))
    }
    route("POST", "$MNT/contracts/{uuid}/restore") { c ->
        val r = find("maint_contracts", "uuid", c.params["uuid"])?.takeIf { it["archived_at"] != null } ?: return@route error(404, "NOT_FOUND")
        r.remove("archived_at")
        ok(mapOf("id" to r["uuid"]))
    }
    // Création (formulaire servi « maintenance_contract ») : client et nom exigés ; brouillon, référence automatique si vide.
    route("POST", "$MNT/contracts") { c ->
        val customer = find("customers", "id", c.fields["customer_id"]?.let { id(it)?.toString() })
        val name = (c.fields["name"] as? String)?.trim()
        val errs = listOfNotNull(if (customer == null) "customer_id" to listOf("Le client est obligatoire.") else null,
            if (name.isNullOrEmpty()) "name" to listOf("Le nom est obligatoire.") else null).toMap()
        if (errs.isNotEmpty()) return@route StandIn.Reply(422, mapOf("success" to false, "message" to errs.values.first().first(), "errors" to errs,
            "error" to mapOf("code" to "VALIDATION", "message" to errs.values.first().first())))
        val r = insert("maint_contracts", mapOf("reference" to ((c.fields["reference"] as? String) ?: "MC-%04d".format(table("maint_contracts").size + 1)),
            "name" to name, "status" to "draft", "contract_mode" to "inspection", "customer" to customer!!["name"], "customer_uuid" to customer["uuid"],
            "customer_site" to c.fields["customer_site"], "description" to c.fields["description"], "frequency" to c.fields["frequency"],
            "start_date" to c.fields["start_date"], "end_date" to c.fields["end_date"], "contract_price_ht" to c.fields["contract_price_ht"],
            "element_groups" to mutableListOf<Any?>(), "checkpoints" to mutableListOf<Any?>(), "contacts" to mutableListOf<Any?>()))
        ok(summary(r))
    }
    // Champs personnalisés : values = uuid du champ → valeur ; seuls les champs modifiables changent.
    route("PATCH", "$MNT/contracts/{uuid}/custom-fields") { c ->
        val r = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val values = c.fields["values"] as? Map<String, Any?> ?: emptyMap()
        val fields = r["custom_fields"] as? List<MutableMap<String, Any?>> ?: emptyList()
        val locked = fields.filter { it["uuid"] in values.keys && it["editable"] == false }
        if (locked.isNotEmpty()) return@route error(422, "VALIDATION", "Champ non modifiable : ${locked.first()["name"]}.")
        fields.forEach { f -> if (f["uuid"] in values.keys) f["value"] = values[f["uuid"]]?.toString() }
        ok(detail(r), mapOf("message" to "Champs enregistrés."))
    }
    route("GET", "$MNT/contracts/{uuid}") { c -> contract(c.params["uuid"])?.let { ok(detail(it)) } ?: error(404, "NOT_FOUND") }
    for (action in listOf("activate", "suspend", "terminate", "generate_schedules")) route("POST", "$MNT/contracts/{uuid}/$action") { c ->
        val r = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if (detail(r)["can"].let { it as Map<String, Boolean> }[action] != true) return@route error(422, "INVALID_TRANSITION", "Action impossible dans ce statut.")
        when (action) {
            "activate" -> r["status"] = "active"
            "suspend" -> r["status"] = "suspended"
            "terminate" -> { r["status"] = "terminated"; r["termination_reason"] = c.fields["termination_reason"] }
            else -> insert("maint_schedules", mapOf("contract_uuid" to r["uuid"], "passage_number" to schedules(r["uuid"] as String).size + 1,
                "scheduled_date" to "2027-01-15", "status" to "scheduled", "results" to mutableListOf<Any?>()))
        }
        ok(detail(r), mapOf("message" to "Contrat mis à jour."))
    }
    // Passages du contrat sur la fenêtre start..end (dates du passage), avec l'inspecteur et les bénéficiaires (contacts) du contrat.
    route("GET", "$MNT/contracts/{uuid}/inspections") { c ->
        val kc = contract(c.params["uuid"]); val from = c.query["start"].orEmpty(); val to = c.query["end"].orEmpty()
        ok(mapOf("items" to schedules(c.params["uuid"]).filter { s -> (s["scheduled_date"] as? String ?: "").let { d -> d >= from && (to.isEmpty() || d <= to) } }
            .map { inspection(it).filterKeys { k -> k != "results" } + mapOf("inspector_name" to kc?.get("assigned_to_name"), "beneficiaries" to (kc?.get("contacts") ?: emptyList<Any?>())) }))
    }
    // Plans (sites) du contrat : un plan se crée sur un site existant (uuid ou nom), sinon le site est créé.
    fun planElements(p: Row) = table("maint_elements").filter { it["plan_uuid"] == p["uuid"] }
    fun plan(p: Row) = p.filterKeys { it != "parent_uuid" } + mapOf("elements_count" to planElements(p).size,
        "can" to mapOf("add" to true, "move" to true, "rename" to true, "delete" to true))
    route("GET", "$MNT/contracts/{uuid}/plans") { c ->
        ok(mapOf("items" to table("maint_plans").filter { it["contract_uuid"] == c.params["uuid"] }.map(::plan), "can" to mapOf("create" to true)))
    }
    route("POST", "$MNT/contracts/{uuid}/plans") { c ->
        val k = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val siteIn = (c.fields["site"] as? String)?.trim(); val name = (c.fields["plan_name"] as? String)?.trim()
        if (siteIn.isNullOrEmpty() || name.isNullOrEmpty()) return@route error(422, "VALIDATION", "Site et nom du plan obligatoires.")
        val site = find("maint_sites", "uuid", siteIn) ?: table("maint_sites").firstOrNull { (it["name"] as? String).equals(siteIn, true) }
            ?: insert("maint_sites", mapOf("name" to siteIn))
        ok(plan(insert("maint_plans", mapOf("contract_uuid" to k["uuid"], "name" to name, "level" to 0, "site" to site["name"]))))
    }
    route("GET", "$MNT/sites") { c ->
        ok(mapOf("items" to table("maint_sites").filter { c.query["q"].isNullOrBlank() || (it["name"] as? String)?.contains(c.query["q"]!!, true) == true }))
    }
    route("GET", "$MNT/plans/{uuid}") { c ->
        val p = find("maint_plans", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(plan(p) + mapOf("children" to table("maint_plans").filter { it["parent_uuid"] == p["uuid"] }.map { mapOf("uuid" to it["uuid"], "name" to it["name"], "level" to it["level"]) },
            "elements" to planElements(p).map { mapOf("id" to it["id"], "uuid" to it["uuid"], "name" to it["name"], "library" to it["library"], "x" to it["x"], "y" to it["y"]) }))
    }
    // Page du viewer (HTML servi tel quel) : un repère par élément ; en édition, la page le dit.
    route("GET", "$MNT/plans/{uuid}/viewer") { c ->
        val p = find("maint_plans", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val marks = planElements(p).joinToString("") { "<a onclick=\"KrmBridge.openElement('${it["uuid"]}')\">${it["name"]}</a>" }
        StandIn.Reply(200, "<html><body data-edit=\"${c.query["edit"] == "1"}\"><h1>${p["name"]}</h1>$marks</body></html>".toByteArray())
    }
    route("GET", "$MNT/contracts/{uuid}/rapports") { c -> ok(mapOf("items" to table("maint_rapports").filter { it["contract_uuid"] == c.params["uuid"] })) }
    // Intervention créée depuis le contrat : rattachée au contrat, client et lieu repris.
    route("POST", "$MNT/contracts/{uuid}/interventions") { c ->
        val k = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val date = c.fields["intervention_date"] as? String
        if (date.isNullOrBlank()) return@route error(422, "VALIDATION", "La date est obligatoire.")
        val i = insert("interventions", mapOf("reference" to "INT-%04d".format(table("interventions").size + 1),
            "title" to (c.fields["description"] as? String ?: k["name"]), "status" to (c.fields["status"] ?: "scheduled"), "intervention_date" to date,
            "customer_name" to k["customer"], "location" to (c.fields["location"] ?: k["customer_site"]), "description" to c.fields["description"],
            "placed_element_uuids" to c.fields["placed_element_uuids"], "is_signed" to false,
            "maintenance_contract" to mapOf("uuid" to k["uuid"], "reference" to k["reference"], "name" to k["name"])))
        ok(mapOf("uuid" to i["uuid"], "reference" to i["reference"], "status" to i["status"], "intervention_date" to date))
    }
    // Ticket client depuis le contrat : formulaire (éléments, contacts, défauts) puis création dans les tickets.
    route("GET", "$MNT/contracts/{uuid}/ticket-form") { c ->
        val k = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("elements" to table("maint_elements").filter { it["contract_uuid"] == k["uuid"] }.map { mapOf("id" to it["id"], "uuid" to it["uuid"], "name" to it["name"], "code" to it["code"]) },
            "contacts" to (k["contacts"] as? List<Map<String, Any?>>).orEmpty().mapIndexed { n, ct -> mapOf("id" to n + 1, "uuid" to ct["uuid"], "name" to ct["full_name"],
                "role" to ct["role"], "email" to ct["email"], "phone" to ct["phone"], "is_primary" to ct["is_primary"]) },
            "defaults" to mapOf("priority" to "normal", "channel" to "phone")))
    }
    route("POST", "$MNT/contracts/{uuid}/tickets") { c ->
        val k = contract(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["subject"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "L'objet est obligatoire.")
        val n = (table("tickets").mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
        val customer = find("customers", "uuid", k["customer_uuid"] as String?) ?: table("customers").firstOrNull { it["name"] == k["customer"] }
        val t = insert("tickets", c.fields + mapOf("id" to n, "number" to "T-%05d".format(n), "status" to "new", "customer_id" to customer?.get("id"),
            "maintenance_contract_uuid" to k["uuid"], "created_at" to "2026-12-16T09:00:00Z", "messages" to mutableListOf<Any?>()))
        ok(mapOf("id" to t["id"], "uuid" to t["uuid"], "number" to t["number"], "status" to t["status"]))
    }
    route("GET", "$MNT/contracts/{uuid}/elements") { c ->
        ok(mapOf("items" to table("maint_elements").filter { it["contract_uuid"] == c.params["uuid"] }
            .map { mapOf("uuid" to it["uuid"], "name" to it["name"], "code" to it["code"], "status" to it["status"]) }))
    }
    route("GET", "$MNT/passages") { c ->
        ok(mapOf("passages" to table("maint_schedules").filter { s ->
            val d = s["scheduled_date"] as? String ?: ""
            (c.query["from"] == null || d >= c.query["from"]!!) && (c.query["to"] == null || d <= c.query["to"]!!)
        }.map { s ->
            mapOf("start" to s["scheduled_date"], "end" to null, "precision" to "day", "status" to s["status"], "passage" to s["passage_number"],
                "contract_uuid" to s["contract_uuid"], "contract_name" to contract(s["contract_uuid"] as String?)?.get("name"), "schedule_uuid" to s["uuid"])
        }))
    }
    route("GET", "$MNT/inspections/{uuid}") { c -> find("maint_schedules", "uuid", c.params["uuid"])?.let { ok(inspection(it)) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$MNT/inspections/results/{id}") { c ->
        val res = table("maint_schedules").firstNotNullOfOrNull { s -> results(s).firstOrNull { id(it["id"]) == id(c.params["id"]) }?.let { s to it } }
            ?: return@route error(404, "NOT_FOUND")
        if (res.first["status"] == "completed") return@route error(422, "LOCKED", "Passage clôturé : les résultats ne sont plus modifiables.")
        res.second.putAll(c.fields); res.second["inspected_at"] = "2026-12-16T10:00:00Z"
        // Un champ du point enregistré seul (field_name, field_value) rejoint les valeurs des champs.
        (c.fields["field_name"] as? String)?.let { n -> res.second["field_values"] = (res.second["field_values"] as? Map<String, Any?>).orEmpty() + (n to c.fields["field_value"]) }
        if (res.first["status"] == "scheduled") res.first["status"] = "in_progress"
        ok(res.second)
    }
    // Photo ou vidéo d'un résultat (multipart : partie « photo », champs caption et field_name) : le média rejoint les
    // photos du résultat ; son contenu (table maint_photo_files) est servi par inspections/photos/{id}/file.
    fun photosOf(r: MutableMap<String, Any?>) = r.getOrPut("photos") { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>
    fun photo(pid: String?) = table("maint_schedules").flatMap(::results).flatMap { (it["photos"] as? List<MutableMap<String, Any?>>).orEmpty() }.firstOrNull { id(it["id"]) == id(pid) }
    route("POST", "$MNT/inspections/results/{id}/photos") { c ->
        val res = table("maint_schedules").flatMap(::results).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        val content = c.files.firstOrNull()?.second ?: return@route error(422, "VALIDATION", "Fichier manquant.")
        val mime = Regex("filename=\"[^\"]*\"\r\nContent-Type: ([^\r\n]+)").find(c.raw)?.groupValues?.get(1) ?: "image/jpeg"
        val f = insert("maint_photo_files", mapOf("content" to content, "mime_type" to mime))
        val link = "$url$MNT/inspections/photos/${f["id"]}/file"
        val p = mutableMapOf<String, Any?>("id" to f["id"], "media_uuid" to f["uuid"], "caption" to c.form["caption"], "field_name" to c.form["field_name"],
            "mime_type" to mime, "is_video" to mime.startsWith("video/"), "sort_order" to photosOf(res).size, "inline_url" to link, "download_url" to link, "thumb_url" to link)
        photosOf(res).add(p)
        ok(p)
    }
    route("GET", "$MNT/inspections/photos/{id}/file") { c ->
        find("maint_photo_files", "id", c.params["id"])?.let { StandIn.Reply(200, it["content"]) } ?: error(404, "NOT_FOUND")
    }
    route("DELETE", "$MNT/inspections/photos/{id}") { c ->
        val p = photo(c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        table("maint_schedules").flatMap(::results).forEach { (it["photos"] as? MutableList<*>)?.remove(p) }
        table("maint_photo_files").removeIf { id(it["id"]) == id(c.params["id"]) }
        ok(null)
    }
    // Réglages de la photo dans le rapport : gardés sur la photo sous les noms qu'elle sert.
    route("PUT", "$MNT/inspections/photos/{id}/report-settings") { c ->
        val p = photo(c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        p["report_rotation"] = c.fields["rotation"]; p["report_size"] = c.fields["size"]
        p["report_highlight_color"] = c.fields["highlight_color"]; p["report_hidden"] = c.fields["hidden"]
        ok(null)
    }
    route("POST", "$MNT/inspections/{uuid}/complete") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        // Un point obligatoire sans résultat empêche la clôture, comme sur le serveur.
        val missing = results(s).filter { (it["checkpoint"] as? Map<String, Any?>)?.get("is_required") == true && (it["status"] == null || it["status"] == "pending") }
        if (missing.isNotEmpty()) return@route error(422, "INCOMPLETE", "${missing.size} point(s) obligatoire(s) sans résultat.")
        s["status"] = "completed"; s["completed_at"] = "2026-12-16T11:00:00Z"
        ok(null)
    }
    // Facture du passage : une seule par passage, un brouillon de facture dans les documents.
    route("POST", "$MNT/inspections/{uuid}/invoice") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if (s["invoice_uuid"] != null) return@route error(422, "ALREADY_INVOICED", "Passage déjà facturé.")
        val k = contract(s["contract_uuid"] as String?)
        val doc = insert("documents", mapOf("type" to "invoice", "number" to "F-2026-" + (200 + table("documents").size), "status" to "draft",
            "customer_name" to k?.get("customer"), "title" to "Passage ${s["passage_number"]} — ${k?.get("name")}"))
        s["invoice_uuid"] = doc["uuid"]
        ok(mapOf("document_uuid" to doc["uuid"], "number" to doc["number"]))
    }
    // Replanification : un passage fait ou annulé garde sa date.
    route("PATCH", "$MNT/inspections/{uuid}/reschedule") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if (s["status"] in listOf("completed", "skipped", "cancelled")) return@route error(422, "INVALID_STATE", "Passage non replanifiable.")
        val date = c.fields["scheduled_date"] as? String ?: return@route error(422, "VALIDATION", "Date obligatoire.")
        s["scheduled_date"] = date
        ok(mapOf("uuid" to s["uuid"], "scheduled_date" to date, "status" to s["status"]))
    }
    // Signature sur place : nom et image (data URL PNG) exigés ; le passage est signé et verrouillé.
    route("POST", "$MNT/inspections/{uuid}/sign") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val name = c.fields["signatory_name"] as? String
        if (name.isNullOrBlank() || (c.fields["signature"] as? String)?.startsWith("data:image/png;base64,") != true)
            return@route error(422, "VALIDATION", "Nom et signature du signataire requis.")
        s["is_signed"] = true; s["locked"] = true
        s["signature"] = mapOf("signatory_name" to name, "signatory_function" to c.fields["signatory_function"], "signed_at" to c.fields["signed_at"],
            "signed_at_iso" to c.fields["signed_at"], "method" to "on_site", "method_label" to "Sur place")
        ok(mapOf("uuid" to s["uuid"], "status" to s["status"], "is_signed" to true, "signature" to s["signature"]))
    }
    // Signature à distance : la demande est gardée sur le passage, qui reste verrouillé en attendant.
    route("POST", "$MNT/inspections/{uuid}/send-for-signature") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val name = c.fields["signatory_name"] as? String; val email = c.fields["signatory_email"] as? String
        if (name.isNullOrBlank() || email.isNullOrBlank()) return@route error(422, "VALIDATION", "Nom et e-mail du signataire requis.")
        s["signature_request"] = mapOf("uuid" to "sr-${s["uuid"]}", "status" to "pending", "signatory_name" to name, "email" to email)
        s["locked"] = true; s["lock_reason"] = "En attente de la signature du client."
        ok(mapOf("uuid" to s["uuid"], "signature_request" to s["signature_request"], "mailed" to true))
    }
    // Intervention générée depuis un passage : une seule par passage, rattachée au contrat ; lue ensuite par interventions/{uuid}.
    route("POST", "$MNT/inspections/{uuid}/generate-intervention") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        (s["intervention"] as? Map<String, Any?>)?.let { return@route ok(mapOf("intervention_uuid" to it["uuid"], "reference" to it["reference"], "already_generated" to true)) }
        val k = contract(s["contract_uuid"] as String?)
        val i = insert("interventions", mapOf("reference" to "INT-%04d".format(table("interventions").size + 1),
            "title" to "Suite au passage ${s["passage_number"]} — ${k?.get("name")}", "status" to "scheduled", "customer_name" to k?.get("customer"),
            "location" to k?.get("customer_site"), "assigned_to_name" to k?.get("assigned_to_name"), "is_signed" to false,
            "observations" to results(s).filter { it["status"] == "non_conform" }.joinToString("\n") { "${(it["checkpoint"] as? Map<String, Any?>)?.get("name")} : ${it["corrective_actions"] ?: ""}" },
            "maintenance_contract" to k?.let { mapOf("uuid" to it["uuid"], "reference" to it["reference"], "name" to it["name"]) }))
        s["intervention"] = mapOf("uuid" to i["uuid"], "reference" to i["reference"])
        ok(mapOf("intervention_uuid" to i["uuid"], "reference" to i["reference"]))
    }
    // Rapport PDF du passage : chaque point non masqué par la personnalisation, avec son résultat.
    route("GET", "$MNT/inspections/{uuid}/pdf") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val hidden = ((s["report_customization"] as? Map<String, Any?>)?.get("hidden_result_ids") as? List<Any?>).orEmpty().map { id(it) }
        val lines = results(s).filter { id(it["id"]) !in hidden }.joinToString("\n") { r ->
            "${(r["checkpoint"] as? Map<String, Any?>)?.get("name")} : ${r["status"]}" + (r["observations"]?.let { " — $it" } ?: "")
        }
        StandIn.Reply(200, "%PDF-1.4\n% Rapport du passage ${s["passage_number"]} — ${contract(s["contract_uuid"] as String?)?.get("name")}\n$lines\n%%EOF\n".toByteArray())
    }
    // Signalements d'un élément : création, lecture, statut (avec commentaire), commentaire, affectation ; chaque acte entre à l'historique.
    fun userRef(uid: Any?) = table("users").firstOrNull { id(it["id"]) == id(uid) }?.let { mapOf("id" to it["id"], "name" to "${it["first_name"]} ${it["last_name"]}") }
    fun ticket(t: Row) = t + mapOf("assignee" to userRef(t["assigned_to"]), "can" to mapOf("status" to true, "comment" to true, "assign" to true))
    fun history(t: Row, c: StandIn.Call, type: String, comment: Any?) =
        (t.getOrPut("history") { mutableListOf<Any?>() } as MutableList<Any?>).add(mapOf("event_type" to type, "comment" to comment, "user" to userRef(c.user?.get("id"))))
    route("POST", "$MNT/elements/{uuid}/tickets") { c ->
        val e = find("maint_elements", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if ((c.fields["title"] as? String).isNullOrBlank()) return@route error(422, "VALIDATION", "Le titre est obligatoire.")
        val t = insert("maint_element_tickets", c.fields + mapOf("element_uuid" to e["uuid"], "status" to "open",
            "ticket_number" to "SIG-%04d".format(table("maint_element_tickets").size + 1), "element" to mapOf("uuid" to e["uuid"], "name" to e["name"]),
            "reported_by" to userRef(c.user?.get("id"))))
        history(t, c, "created", null)
        ok(ticket(t))
    }
    // Assignables des signalements : les utilisateurs, filtrés par nom ou e-mail.
    route("GET", "$MNT/tickets/assignees") { c ->
        val q = c.query["q"]
        ok(mapOf("items" to table("users").map { mapOf("id" to it["id"], "name" to "${it["first_name"]} ${it["last_name"]}", "email" to it["email"]) }
            .filter { u -> q.isNullOrBlank() || listOf("name", "email").any { (u[it] as? String)?.contains(q, true) == true } }))
    }
    route("GET", "$MNT/tickets/{id}") { c -> find("maint_element_tickets", "id", c.params["id"])?.let { ok(ticket(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", "$MNT/tickets/{id}/status") { c ->
        val t = find("maint_element_tickets", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        val st = c.fields["status"] as? String
        if (st !in listOf("open", "in_progress", "waiting", "resolved", "closed", "cancelled")) return@route error(422, "VALIDATION", "Statut inconnu.")
        t["status"] = st; if (st == "resolved" || st == "closed") t["resolved_at"] = "2026-12-16T12:00:00Z"
        history(t, c, "status_changed", c.fields["comment"])
        ok(ticket(t))
    }
    route("POST", "$MNT/tickets/{id}/comments") { c ->
        val t = find("maint_element_tickets", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        history(t, c, "comment", c.fields["comment"])
        ok(ticket(t))
    }
    route("POST", "$MNT/tickets/{id}/assign") { c ->
        val t = find("maint_element_tickets", "id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        userRef(c.fields["assigned_to"]) ?: return@route error(422, "VALIDATION", "Utilisateur inconnu.")
        t["assigned_to"] = c.fields["assigned_to"]
        history(t, c, "assigned", null)
        ok(ticket(t))
    }
    route("POST", "$MNT/elements/scan") { c ->
        val code = c.fields["code"] as? String
        val e = table("maint_elements").firstOrNull { it["code"] == code || it["qr_code"] == code } ?: return@route error(404, "NOT_FOUND", "Aucun élément pour ce code.")
        val k = contract(e["contract_uuid"] as String?)
        ok(mapOf("element" to mapOf("uuid" to e["uuid"], "name" to e["name"], "code" to e["code"], "status" to e["status"]),
            "contracts" to listOfNotNull(k?.let { mapOf("uuid" to it["uuid"], "reference" to it["reference"], "name" to it["name"]) })))
    }
    // Attributs d'un élément : code → valeur ; la valeur affichée suit la valeur saisie.
    route("PATCH", "$MNT/elements/{uuid}/attributes") { c ->
        val e = find("maint_elements", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val values = c.fields["attribute_values"] as? Map<String, Any?> ?: emptyMap()
        (e["attribute_groups"] as? List<Map<String, Any?>>).orEmpty().flatMap { (it["attributes"] as? List<MutableMap<String, Any?>>).orEmpty() }
            .filter { it["code"] in values.keys }.forEach { a -> a["value"] = values[a["code"]]?.toString(); a.remove("value_display") }
        ok(e + mapOf("can" to mapOf("update" to true)))
    }
    // Déplacement d'un repère depuis l'édition du plan (relais du pont JS du viewer).
    route("PATCH", "$MNT/elements/{uuid}/position") { c ->
        val e = find("maint_elements", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if (c.fields["x"] !is Number || c.fields["y"] !is Number) return@route error(422, "VALIDATION", "Position invalide.")
        e["x"] = c.fields["x"]; e["y"] = c.fields["y"]
        ok(mapOf("uuid" to e["uuid"], "x" to e["x"], "y" to e["y"]))
    }
    // Photo d'un attribut image (multipart : partie « file », champ « code ») : l'attribut pointe sur le fichier reçu.
    route("POST", "$MNT/elements/{uuid}/attribute-photo") { c ->
        val e = find("maint_elements", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val code = Regex("name=\"code\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n").find(c.raw)?.groupValues?.get(1)
        val attr = (e["attribute_groups"] as? List<Map<String, Any?>>).orEmpty().flatMap { (it["attributes"] as? List<MutableMap<String, Any?>>).orEmpty() }
            .firstOrNull { it["code"] == code && it["type"] in listOf("file", "image", "gallery") } ?: return@route error(422, "VALIDATION", "Attribut photo inconnu.")
        if (!c.raw.contains("filename=")) return@route error(422, "VALIDATION", "Fichier manquant.")
        attr["value"] = "${url}files/element-${e["uuid"]}-$code.jpg"
        ok(mapOf("code" to code, "url" to attr["value"]))
    }
    // Personnalisation du rapport du passage : lue par la fiche du passage et appliquée au PDF.
    route("PUT", "$MNT/inspections/{uuid}/report-customization") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        s["report_customization"] = mapOf("hidden_result_ids" to c.fields["hidden_result_ids"], "notes" to c.fields["notes"], "result_highlights" to c.fields["result_highlights"])
        ok(null)
    }
    route("GET", "$MNT/elements/{uuid}") { c -> find("maint_elements", "uuid", c.params["uuid"])?.let { ok(it + mapOf("can" to mapOf("update" to true))) } ?: error(404, "NOT_FOUND") }
    route("GET", "$MNT/elements/{uuid}/tickets") { c ->
        ok(mapOf("items" to table("maint_element_tickets").filter { it["element_uuid"] == c.params["uuid"] && (c.query["status"] == null || it["status"] == c.query["status"]) },
            "can" to mapOf("create" to true)))
    }
    route("GET", "$MNT/interventions/{uuid}") { c ->
        val r = find("interventions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(r.filterKeys { it != "items" && it != "assigned_to" } + mapOf("assigned_to" to r["assigned_to_name"]))
    }
}
