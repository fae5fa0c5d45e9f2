// Appels d'offres (ui/appelsoffres : AppelOffreRepository) : liste (statuts en facettes, recherche, archivés, « mes
// AO », tri), fiche (devis liés : documents de devis portant appel_offre_uuid ; pièces du dossier : « documents » de
// l'AO ; discussion liée), création, en-tête, statut, gagné (ouvre une affaire) / perdu, obligations (validation avec
// preuve) et équipe.
// Analyse IA (AoAiRepository) : ce que « lit » l'IA vient de la table ao_ai_sources (une ligne par document ou URL :
// source, fields, obligations, attention_points, devis_lines) ; les analyses sont gardées dans ao_analyses. Un dossier
// de fichiers s'analyse en tâche de fond, terminée au premier suivi ; une URL, tout de suite. L'affinage lit des
// corrections écrites « champ: valeur », une par ligne.
package com.renmefen.stubs

private const val AO = "api/v1/mobile/appels-offres"

/** Libellés des statuts d'un appel d'offres. */
internal val TENDER_STATUS = mapOf("draft" to "Brouillon", "analyse" to "En analyse", "devis" to "Devis", "soumis" to "Soumis", "gagne" to "Gagné", "perdu" to "Perdu")

@Suppress("UNCHECKED_CAST")
fun StandIn.tendersRoutes() {
    fun ao(c: StandIn.Call) = find("appels_offres", "uuid", c.params["uuid"])
    fun rows(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<MutableMap<String, Any?>>)
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    // Champs texte d'un envoi multipart ; les parties fichier sont notées par leur nom de champ et de fichier.
    fun form(c: StandIn.Call): Map<String, String> = Regex("name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
        .findAll(c.raw).associate { m -> m.groupValues[1] to m.groupValues[2].ifEmpty { m.groupValues[3] } }
    fun view(r: Row): Row {
        r["is_open"] = r["status"] in listOf("draft", "analyse", "devis", "soumis")
        // Devis liés : les documents de vente rattachés à l'AO.
        r["quotes"] = table("documents").filter { it["appel_offre_uuid"] == r["uuid"] && it["type"] == "quote" }
            .map { mapOf("uuid" to it["uuid"], "number" to it["number"], "label" to it["title"], "status" to it["status"], "date" to it["date"]) }
        // Discussion liée : la conversation dont l'entité liée est l'AO.
        r["conversation"] = table("conversations").firstOrNull { (it["linked"] as? Map<String, Any?>)?.get("uuid") == r["uuid"] }
            ?.let { cv -> mapOf("uuid" to cv["uuid"], "messages_count" to table("messages").count { it["conversation_uuid"] == cv["uuid"] }) }
        // Pièces du dossier (« documents » de l'AO) : chacune se lit à son adresse absolue inline_url.
        r["ao_documents"] = (r["documents"] as? List<Row>).orEmpty()
            .map { d -> d + mapOf("inline_url" to "$url$AO/${r["uuid"]}/documents/${d["id"]}/inline") }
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
        // Tri demandé (par défaut : date de remise croissante) ; les nombres comparés comme nombres.
        val key = c.query["sort"].let { mapOf(null to "date_remise", "remise" to "date_remise", "recu" to "date_reception")[it] ?: it!! }
        val all = scoped.filter { statuses.isEmpty() || it["status"] in statuses }
            .sortedBy { r -> r[key].let { v -> (v as? Number)?.let { "%020.2f".format(java.util.Locale.ROOT, it.toDouble()) } ?: v?.toString() ?: "" } }
            .let { if (c.query["dir"] == "desc") it.reversed() else it }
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

    // Analyse IA : réunit ce que disent les sources lues, puis le garde sous un numéro d'analyse.
    fun analysis(sources: List<String>, status: String): Row? {
        val found = sources.mapNotNull { s -> find("ao_ai_sources", "source", s) }.ifEmpty { return null }
        fun list(key: String) = found.flatMap { (it[key] as? List<Any?>).orEmpty() }
        return insert("ao_analyses", mapOf("analysis_id" to table("ao_analyses").size + 1L, "status" to status,
            "fields" to found.fold(linkedMapOf<String, Any?>()) { m, r -> m.apply { putAll((r["fields"] as? Map<String, Any?>).orEmpty()) } },
            "obligations" to list("obligations"), "attention_points" to list("attention_points"), "devis_lines" to list("devis_lines")))
    }
    fun analysisView(a: Row) = a.filterKeys { it != "id" && it != "uuid" }
    route("POST", "$AO/analyze") { c ->
        val names = Regex("filename=\"([^\"]*)\"").findAll(c.raw).map { it.groupValues[1] }.toList()
        val async = form(c)["async"] == "1"
        val a = analysis(names, if (async) "pending" else "done") ?: return@route error(422, "UNREADABLE", "Aucun document lisible dans le dossier.")
        ok(if (async) mapOf("analysis_id" to a["analysis_id"], "status" to "pending", "async" to true) else analysisView(a))
    }
    route("POST", "$AO/analyze-url") { c ->
        val a = analysis(listOf(c.fields["url"] as? String ?: ""), "done")
            ?: return@route error(422, "URL_UNREACHABLE", "Impossible de lire le dossier à cette adresse.")
        ok(analysisView(a))
    }
    route("GET", "$AO/analysis/{id}/status") { c ->
        val a = find("ao_analyses", "analysis_id", c.params["id"]) ?: return@route error(404, "NOT_FOUND")
        if (a["status"] == "pending") a["status"] = "done"
        ok(analysisView(a))
    }
    route("POST", "$AO/refine") { c ->
        val a = find("ao_analyses", "analysis_id", id(c.fields["analysis_id"])?.toString()) ?: return@route error(404, "NOT_FOUND")
        val fixes = (c.fields["instruction"] as? String).orEmpty().lines().mapNotNull { l ->
            l.split(':', limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() }?.let { (k, v) -> k.trim() to v.trim().let { t -> t.toDoubleOrNull() ?: t } }
        }
        if (fixes.isEmpty()) return@route error(422, "VALIDATION", "Consigne non comprise : écrivez « champ: valeur ».")
        (a["fields"] as MutableMap<String, Any?>).putAll(fixes)
        ok(analysisView(a))
    }

    route("POST", AO) { c ->
        val customer = id(c.fields["customer_id"])?.let { cid -> table("customers").firstOrNull { id(it["id"]) == cid } }
        // Créé depuis une analyse : ses obligations deviennent celles de l'AO, à faire.
        val obligations = (c.fields["obligations"] as? List<Any?>)?.mapIndexed { i, o ->
            linkedMapOf("id" to i + 1L, "label" to ((o as? Map<String, Any?>)?.get("label") ?: o), "requires_proof" to false, "is_done" to false)
        }
        c.fields["analysis_id"]?.let { aid -> find("ao_analyses", "analysis_id", id(aid)?.toString())?.set("status", "used") }
        ok(view(insert("appels_offres", c.fields + listOfNotNull(obligations?.let { "obligations" to it }) + mapOf(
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
    // Validation avec preuve (multipart) : le fichier est exigé.
    route("POST", "$AO/{uuid}/obligations/{id}/validate") { c ->
        val o = ao(c)?.let { r -> rows(r, "obligations").firstOrNull { id(it["id"]) == id(c.params["id"]) } } ?: return@route error(404, "NOT_FOUND")
        val f = form(c)
        val file = f["proof_file"]?.takeIf { it.isNotBlank() } ?: return@route error(422, "VALIDATION", "La preuve est obligatoire.")
        o["is_done"] = f["is_done"] == "1"; o["proof_type"] = f["proof_type"]; o["proof_file"] = file
        f["proof_note"]?.let { o["proof_note"] = it }
        ok(mapOf("id" to o["id"], "is_done" to o["is_done"]))
    }
    route("DELETE", "$AO/{uuid}/obligations/{id}") { c ->
        if (ao(c)?.let { r -> rows(r, "obligations").removeIf { id(it["id"]) == id(c.params["id"]) } } == true) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", "$AO/{uuid}/documents/{id}/inline") { c ->
        ao(c)?.let { r -> (r["documents"] as? List<Row>).orEmpty().firstOrNull { id(it["id"]) == id(c.params["id"]) } }
            ?.let { StandIn.Reply(200, "%PDF-1.4 ${it["name"]}".toByteArray()) } ?: error(404, "NOT_FOUND")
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
