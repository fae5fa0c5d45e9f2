// Appels d'offres (ui/appelsoffres : AppelOffreRepository) : liste (statuts en facettes, recherche, archivés, « mes
// AO »), fiche, création, en-tête, statut, gagné (ouvre une affaire) / perdu, obligations et équipe.
package com.renmefen.stubs

private const val AO = "api/v1/mobile/appels-offres"

@Suppress("UNCHECKED_CAST")
fun StandIn.tendersRoutes() {
    fun ao(c: StandIn.Call) = find("appels_offres", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>)
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun view(r: Row): Row {
        r["is_open"] = r["status"] in listOf("draft", "analyse", "devis", "soumis")
        r["can"] = mapOf("update" to true, "status" to true, "win" to true, "lose" to true, "obligations" to true,
            "obligations_create" to true, "obligations_delete" to true, "members_add" to true, "members_update" to true, "members_remove" to true)
        return r
    }

    route("GET", AO) { c ->
        val q = c.query["search"]
        val statuses = c.query["status"]?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val scoped = table("appels_offres").map(::view).filter { r ->
            (c.query["show_archived"] == "1" || r["archived"] != true) &&
                (c.query["manager_id"].isNullOrBlank() || id(r["manager_id"]) == id(c.query["manager_id"])) &&
                (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) })
        }
        val all = scoped.filter { statuses.isEmpty() || it["status"] in statuses }
        val per = c.query["per_page"]?.toIntOrNull() ?: 40
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        ok(mapOf(
            "items" to all.drop((p - 1) * per).take(per),
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to all.size, "has_more" to (p < last)),
            "facets" to mapOf("status" to scoped.groupingBy { it["status"] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }
                .map { (k, n) -> mapOf("key" to k, "count" to n) }),
            "can" to mapOf("create" to true),
        ))
    }
    route("GET", "$AO/{uuid}") { c -> ao(c)?.let { ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", AO) { c ->
        val customer = id(c.fields["customer_id"])?.let { cid -> table("customers").firstOrNull { id(it["id"]) == cid } }
        ok(view(insert("appels_offres", c.fields + mapOf(
            "code" to "AO-" + (table("appels_offres").size + 1), "status" to "draft",
            "date_remise" to c.fields["date_remise_offre"],
            "customer" to customer?.let { mapOf("uuid" to it["uuid"], "name" to it["name"]) },
            "customer_uuid" to customer?.get("uuid"),
            "manager_id" to c.user?.get("id"), "is_member" to true,
        ))))
    }
    route("PATCH", "$AO/{uuid}") { c -> ao(c)?.let { it.putAll(c.fields); ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$AO/{uuid}/status") { c ->
        val r = ao(c) ?: return@route error(404, "NOT_FOUND")
        r["status"] = c.fields["status"]
        ok(mapOf("uuid" to r["uuid"], "status" to r["status"]))
    }
    route("POST", "$AO/{uuid}/win") { c ->
        val r = ao(c) ?: return@route error(404, "NOT_FOUND")
        val aff = insert("affaires", mapOf("code" to "AFF-" + (table("affaires").size + 1), "name" to r["name"], "status" to "en_cours",
            "customer_uuid" to r["customer_uuid"]))
        r["status"] = "gagne"
        r["affaire"] = mapOf("uuid" to aff["uuid"], "code" to aff["code"], "name" to aff["name"])
        ok(mapOf("affaire" to r["affaire"]))
    }
    route("POST", "$AO/{uuid}/lose") { c ->
        val r = ao(c) ?: return@route error(404, "NOT_FOUND")
        r["status"] = "perdu"; r["motif_perte"] = c.fields["motif_perte"]
        ok(null)
    }
    route("POST", "$AO/{uuid}/obligations") { c ->
        val list = ao(c)?.let { rows(it, "obligations") } ?: return@route error(404, "NOT_FOUND")
        list.add(LinkedHashMap(c.fields).apply { this["id"] = (list.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1; this["is_done"] = false })
        ok(null)
    }
    route("POST", "$AO/{uuid}/obligations/{id}") { c ->
        val o = ao(c)?.let { r -> rows(r, "obligations").firstOrNull { id(it["id"]) == id(c.params["id"]) } } ?: return@route error(404, "NOT_FOUND")
        o["is_done"] = c.fields["is_done"]; c.fields["proof_note"]?.let { o["proof_note"] = it }
        ok(mapOf("id" to o["id"], "is_done" to o["is_done"]))
    }
    route("DELETE", "$AO/{uuid}/obligations/{id}") { c ->
        if (ao(c)?.let { r -> rows(r, "obligations").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$AO/{uuid}/members") { c ->
        val r = ao(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("manager_id" to r["manager_id"], "items" to rows(r, "members"),
            "roles" to listOf(mapOf("key" to "chef_projet", "label" to "Chef de projet"), mapOf("key" to "member", "label" to "Membre"))))
    }
    route("POST", "$AO/{uuid}/members") { c ->
        val r = ao(c) ?: return@route error(404, "NOT_FOUND")
        val u = table("users").firstOrNull { id(it["id"]) == id(c.fields["user_id"]) }
        val list = rows(r, "members")
        list.add(linkedMapOf("id" to (list.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1, "user_id" to id(c.fields["user_id"]),
            "name" to listOfNotNull(u?.get("first_name"), u?.get("last_name")).joinToString(" ").ifBlank { null }, "email" to u?.get("email"),
            "role" to c.fields["role"]))
        r["members"] = list
        ok(null)
    }
    route("PATCH", "$AO/{uuid}/members/{id}") { c ->
        val m = ao(c)?.let { r -> rows(r, "members").firstOrNull { id(it["id"]) == id(c.params["id"]) } } ?: return@route error(404, "NOT_FOUND")
        m.putAll(c.fields); ok(null)
    }
    route("DELETE", "$AO/{uuid}/members/{id}") { c ->
        if (ao(c)?.let { r -> rows(r, "members").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
}
