// Maintenance (ui/maintenance : MaintenanceRepository) : contrats (liste, fiche, cycle de vie), passages d'inspection
// (liste, fiche, résultats, clôture), éléments (fiche, scan) et interventions de contrat. Tables maint_contracts,
// maint_schedules (résultats inclus), maint_elements ; les interventions sont celles de Interventions.kt.
package com.renmefen.stubs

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
            "terminate" to (st == "active" || st == "suspended"), "generate_schedules" to (st == "active"))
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
        return s
    }

    route("GET", "$MNT/contracts") { c ->
        val q = c.query["q"]
        val all = table("maint_contracts").filter { r ->
            r["archived_at"] == null && matches(r, q) && (c.query["status"].isNullOrBlank() || r["status"] == c.query["status"]) &&
                (c.query["assigned"] != "me" || id(r["assigned_to"]) == id(c.user?.get("id")))
        }.let { l -> if (c.query["sort"] == "name") l.sortedBy { it["name"] as? String } else l }
        val per = c.query["per_page"]?.toIntOrNull() ?: 100
        val p = c.query["page"]?.toIntOrNull() ?: 1
        ok(mapOf("items" to all.drop((p - 1) * per).take(per).map(::summary), "can" to mapOf("create" to true),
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
    route("GET", "$MNT/contracts/{uuid}/inspections") { c ->
        ok(mapOf("items" to schedules(c.params["uuid"]).map { inspection(it).filterKeys { k -> k != "results" } }))
    }
    route("GET", "$MNT/contracts/{uuid}/plans") { ok(mapOf("items" to emptyList<Any>(), "can" to mapOf("create" to false))) }
    route("GET", "$MNT/contracts/{uuid}/rapports") { ok(mapOf("items" to emptyList<Any>())) }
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
        if (res.first["status"] == "scheduled") res.first["status"] = "in_progress"
        ok(res.second)
    }
    route("POST", "$MNT/inspections/{uuid}/complete") { c ->
        val s = find("maint_schedules", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        // Un point obligatoire sans résultat empêche la clôture, comme sur le serveur.
        val missing = results(s).filter { (it["checkpoint"] as? Map<String, Any?>)?.get("is_required") == true && (it["status"] == null || it["status"] == "pending") }
        if (missing.isNotEmpty()) return@route error(422, "INCOMPLETE", "${missing.size} point(s) obligatoire(s) sans résultat.")
        s["status"] = "completed"; s["completed_at"] = "2026-12-16T11:00:00Z"
        ok(null)
    }
    route("POST", "$MNT/elements/scan") { c ->
        val code = c.fields["code"] as? String
        val e = table("maint_elements").firstOrNull { it["code"] == code || it["qr_code"] == code } ?: return@route error(404, "NOT_FOUND", "Aucun élément pour ce code.")
        val k = contract(e["contract_uuid"] as String?)
        ok(mapOf("element" to mapOf("uuid" to e["uuid"], "name" to e["name"], "code" to e["code"], "status" to e["status"]),
            "contracts" to listOfNotNull(k?.let { mapOf("uuid" to it["uuid"], "reference" to it["reference"], "name" to it["name"]) })))
    }
    route("GET", "$MNT/elements/{uuid}") { c -> find("maint_elements", "uuid", c.params["uuid"])?.let { ok(it + mapOf("can" to mapOf("update" to true))) } ?: error(404, "NOT_FOUND") }
    route("GET", "$MNT/elements/{uuid}/tickets") { c -> ok(mapOf("items" to table("maint_element_tickets").filter { it["element_uuid"] == c.params["uuid"] })) }
    route("GET", "$MNT/interventions/{uuid}") { c ->
        val r = find("interventions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(r.filterKeys { it != "items" && it != "assigned_to" } + mapOf("assigned_to" to r["assigned_to_name"]))
    }
}
