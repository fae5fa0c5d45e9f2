// Fichiers et biens : parc de véhicules (ui/fleet), stock (ui/stock), carte (ui/map), schémas de formulaires
// (ui/forms) et GED (ui/ged : navigation, dossiers, fichiers, corbeille, versions et leur comparaison, étiquettes, partage).
package com.renmefen.stubs

import java.time.Instant
import java.time.LocalDate

private const val M = "api/v1/mobile"
/** Libellés des statuts d'un véhicule, comme les écrans du parc les donnent. */
private val VEHICLE_STATUS = mapOf("available" to "Disponible", "in_use" to "En service", "maintenance" to "En entretien", "out_of_service" to "Hors service", "sold" to "Vendu")

@Suppress("UNCHECKED_CAST")
fun StandIn.filesAssetsRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun page(c: StandIn.Call, all: List<Any?>, per: Int): Pair<List<Any?>, Map<String, Any?>> {
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        return all.drop((p - 1) * per).take(per) to
            mapOf("current_page" to p, "last_page" to last, "total" to all.size, "per_page" to per, "has_more" to (p < last))
    }
    fun facet(rows: List<Row>, key: String) =
        rows.groupingBy { it[key] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }.map { (k, n) -> mapOf("key" to k, "count" to n) }
    fun matches(r: Row, q: String?) = q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) }

    // ---- Parc : les champs du formulaire sont stockés tels quels, les libellés de liste en sont dérivés.
    fun vehicle(r: Row): Row {
        r["registration"] = r["registration_number"] ?: r["registration"]
        r["odometer"] = r["current_odometer"] ?: r["odometer"]
        r["brand_model"] = listOfNotNull(r["brand"], r["model"]).joinToString(" ").ifBlank { null }
        r["last_address"] = (r["position"] as? Map<String, Any?>)?.get("address")
        r["next_control"] = (r["technical"] as? Map<String, Any?>)?.get("next")
        r["can"] = mapOf("update" to true, "delete" to true)
        return r
    }
    route("GET", "$M/fleet/vehicles") { c ->
        val all = table("vehicles").map(::vehicle).filter { r ->
            matches(r, c.query["search"]) && listOf("status", "fuel_type").all { k -> c.query[k].isNullOrBlank() || r[k] == c.query[k] }
        }
        val (items, meta) = page(c, all, c.query["per_page"]?.toIntOrNull() ?: 40)
        ok(mapOf("items" to items, "meta" to meta, "can" to mapOf("create" to true),
            "facets" to mapOf("status" to facet(all, "status"), "fuel_type" to facet(all, "fuel_type"))))
    }
    route("GET", "$M/fleet/vehicles/{uuid}") { c -> find("vehicles", "uuid", c.params["uuid"])?.let { ok(vehicle(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", "$M/fleet/vehicles") { c ->
        if ((c.fields["registration_number"] as? String).isNullOrBlank())
            return@route validationError("registration_number", "L'immatriculation est obligatoire.")
        ok(mapOf("uuid" to insert("vehicles", c.fields)["uuid"]))
    }
    route("PATCH", "$M/fleet/vehicles/{uuid}") { c -> find("vehicles", "uuid", c.params["uuid"])?.let { it.putAll(c.fields); ok(vehicle(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$M/fleet/vehicles/{uuid}") { c -> if (table("vehicles").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND") }

    // ---- Stock : quantités totales et alerte dérivées des positions par entrepôt.
    fun stock(r: Row): Row {
        val pos = r["positions"] as? List<Map<String, Any?>> ?: emptyList()
        fun sum(k: String) = pos.sumOf { (it[k] as? Number)?.toDouble() ?: 0.0 }
        if (pos.isNotEmpty()) { r["quantity"] = sum("quantity"); r["reserved"] = sum("reserved"); r["available"] = sum("available") }
        r["below_min"] = pos.any { it["below_min"] == true }
        return r
    }
    route("GET", "$M/stock/items") { c ->
        val all = table("stock_items").map(::stock).filter { r -> matches(r, c.query["search"]) && (c.query["alert"] != "1" || r["below_min"] == true) }
        val (items, meta) = page(c, all, c.query["per_page"]?.toIntOrNull() ?: 40)
        ok(mapOf("items" to items, "meta" to meta))
    }
    route("GET", "$M/stock/items/{uuid}") { c -> find("stock_items", "uuid", c.params["uuid"])?.let { ok(stock(it)) } ?: error(404, "NOT_FOUND") }

    // ---- Carte : une couche « véhicules » tirée des positions du parc.
    route("GET", "$M/map") {
        val markers = table("vehicles").map(::vehicle).mapNotNull { v ->
            val p = v["position"] as? Map<String, Any?> ?: return@mapNotNull null
            mapOf("id" to "vehicle-${v["uuid"]}", "lat" to p["lat"], "lng" to p["lng"], "title" to v["registration"],
                "subtitle" to v["brand_model"], "address" to p["address"], "marker_type" to "vehicle", "ref_type" to "vehicle", "ref" to v["uuid"])
        }
        ok(mapOf("layers" to listOf(mapOf("id" to "vehicles", "label" to "Véhicules", "color" to "#2563EB", "count" to markers.size, "markers" to markers))))
    }
    route("GET", "$M/map/detail") { c ->
        val v = find("vehicles", "uuid", c.query["ref"])?.let(::vehicle) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("section_title" to "Véhicule", "fields" to listOfNotNull(
            mapOf("label" to "Immatriculation", "value" to v["registration"]),
            v["brand_model"]?.let { mapOf("label" to "Modèle", "value" to it) },
            v["status"]?.let { mapOf("label" to "Statut", "value" to (VEHICLE_STATUS[it] ?: it)) },
        )))
    }
    // This stub updates no vehicle position: it only counts the vehicles that already have a
    // position and always answers refreshed true.
    route("POST", "$M/map/refresh-vehicles") {
        val n = table("vehicles").count { it["position"] != null }
        ok(mapOf("refreshed" to true, "vehicles" to n))
    }

    // ---- Schémas de formulaires : la ligne « forms » dont form = {form}.
    route("GET", "$M/forms/{form}") { c -> find("forms", "form", c.params["form"])?.let { ok(it) } ?: error(404, "NOT_FOUND") }

    // ---- GED
    val now = { Instant.now().toString() }
    fun folder(id: Long?) = id?.let { i -> table("media_folders").firstOrNull { id(it["id"]) == i } }
    fun children(parent: Long?) = table("media_folders").filter { id(it["parent_id"]) == parent }
    fun tree(parent: Long?): List<Map<String, Any?>> = children(parent).map { it + mapOf("children" to tree(id(it["id"]))) }
    fun file(uuid: String?) = find("media_files", "uuid", uuid)
    fun gedFile(r: Row): Row {
        val name = (r["original_filename"] ?: r["filename"]) as? String
        r["extension"] = r["extension"] ?: name?.substringAfterLast('.', "")?.ifEmpty { null }
        r["is_image"] = r["is_image"] ?: ((r["mime_type"] as? String)?.startsWith("image/") == true)
        r["created_at_iso"] = r["created_at_iso"] ?: r["created_at"]
        r["can"] = mapOf("update" to true, "delete" to true)
        return r
    }
    val caps = mapOf("upload" to true, "delete" to true, "manage_folders" to true, "trash" to true, "copy" to true, "versions" to true,
        "replace" to true, "versions_restore" to true, "rotate" to true, "usage" to true, "update_folders" to true, "tags" to true)
    route("GET", "$M/media/browse") { c ->
        val fid = c.query["folder_id"]?.toLongOrNull()
        val current = folder(fid)
        if (fid != null && current == null) return@route error(404, "NOT_FOUND")
        if (current?.get("access") == "restricted") return@route error(403, "FORBIDDEN")
        val q = c.query["q"]
        val type = c.query["type"]
        val all = table("media_files").map(::gedFile).filter { f ->
            f["deleted_at"] == null && (if (q.isNullOrEmpty()) id(f["folder_id"]) == fid else matches(f, q)) &&
                when (type) {
                    null, "all" -> true
                    "image" -> f["is_image"] == true
                    "pdf" -> f["mime_type"] == "application/pdf"
                    else -> f["is_image"] != true && f["mime_type"] != "application/pdf"
                }
        }
        val (files, meta) = page(c, all, 30)
        val crumbs = generateSequence(current) { folder(id(it["parent_id"])) }.toList().reversed()
            .map { mapOf("id" to it["id"], "name" to it["name"], "is_global" to it["is_global"]) }
        ok(mapOf("current_folder" to current, "breadcrumb" to crumbs, "folders" to children(fid), "files" to files,
            "global_folder_id" to null, "can" to caps, "meta" to meta))
    }
    // Envoi : formulaire multipart, un fichier par partie « files[] », dossier et position en champs texte.
    route("POST", "$M/media/upload") { c ->
        val parts = Regex("name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?\r\n((?:[^\r\n]+\r\n)*)\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
            .findAll(c.raw).toList()
        val text = parts.filter { it.groupValues[2].isEmpty() }.associate { it.groupValues[1] to it.groupValues[4] }
        val files = parts.filter { it.groupValues[1] == "files[]" && it.groupValues[2].isNotEmpty() }
        if (files.isEmpty()) return@route validationError("files", "Aucun fichier reçu.")
        val folder = text["folder_id"]?.toLongOrNull()
        if (folder != null && folder(folder) == null) return@route error(404, "NOT_FOUND")
        // Only the file's details are stored here; the content of the part is not kept, and size
        // counts the characters of that content in the raw request text rather than its bytes.
        ok(mapOf("files" to files.map { p ->
            val mime = Regex("Content-Type: ([^\r\n]+)").find(p.groupValues[3])?.groupValues?.get(1)
            gedFile(insert("media_files", mapOf("original_filename" to p.groupValues[2], "mime_type" to mime, "size" to p.groupValues[4].length,
                "folder_id" to folder, "uploaded_by_name" to c.user?.get("first_name")?.let { "$it ${c.user["last_name"]}" }, "created_at" to now(),
                "geo_lat" to text["geo_lat"]?.toDoubleOrNull(), "geo_lng" to text["geo_lng"]?.toDoubleOrNull(), "geo_address" to text["geo_address"],
                "taken_at" to text["taken_at"])))
        }))
    }
    route("GET", "$M/media/tree") { ok(mapOf("tree" to tree(null))) }
    route("GET", "$M/media/trash") { ok(mapOf("files" to table("media_files").filter { it["deleted_at"] != null }.map(::gedFile))) }
    route("GET", "$M/media/users") { c ->
        ok(mapOf("users" to table("users").filter { matches(it, c.query["q"]) }
            .map { mapOf("id" to it["id"], "name" to listOfNotNull(it["first_name"], it["last_name"]).joinToString(" "), "email" to it["email"]) }))
    }
    route("GET", "$M/media/tags") { c -> ok(mapOf("items" to table("media_tags").filter { matches(it, c.query["q"]) })) }
    route("POST", "$M/media/move") { c ->
        val target = id(c.fields["folder_id"])
        (c.fields["uuids"] as? List<Any?>).orEmpty().forEach { u -> file(u?.toString())?.set("folder_id", target) }
        ok(null)
    }
    route("POST", "$M/media/folders/ensure") { c ->
        val key = "${c.fields["type"]}:${c.fields["uuid"]}"
        val f = table("media_folders").firstOrNull { it["entity"] == key }
            ?: insert("media_folders", mapOf("name" to c.fields["type"].toString(), "parent_id" to null, "access" to "all", "entity" to key))
        ok(mapOf("folder_id" to f["id"]))
    }
    route("POST", "$M/media/folders") { c ->
        ok(insert("media_folders", mapOf("name" to c.fields["name"], "parent_id" to id(c.fields["parent_id"]), "access" to (c.fields["access"] ?: "all"))))
    }
    route("PATCH", "$M/media/folders/{id}") { c ->
        val f = folder(id(c.params["id"])) ?: return@route error(404, "NOT_FOUND")
        c.fields.filterValues { it != null }.forEach { (k, v) -> f[k] = v }
        // Partage : les ids reçus deviennent { id, name } comme les renvoie le serveur.
        (c.fields["shared_with"] as? List<Any?>)?.let { ids ->
            f["shared_with"] = ids.mapNotNull { i -> table("users").firstOrNull { id(it["id"]) == id(i) } }
                .map { u -> mapOf("id" to u["id"], "name" to listOfNotNull(u["first_name"], u["last_name"]).joinToString(" ")) }
        }
        ok(f)
    }
    route("DELETE", "$M/media/folders/{id}") { c ->
        val fid = id(c.params["id"])
        if (children(fid).isNotEmpty() || table("media_files").any { id(it["folder_id"]) == fid && it["deleted_at"] == null })
            return@route error(422, "FOLDER_NOT_EMPTY", "Le dossier n'est pas vide.")
        if (table("media_folders").removeIf { id(it["id"]) == fid }) ok(null) else error(404, "NOT_FOUND")
    }
    // Partage externe : liens publics et envoi par e-mail.
    route("GET", "$M/media/share/context") { c ->
        val me = c.user!!
        ok(mapOf("defaults" to mapOf("enabled" to true, "expiry_days" to 30),
            "senders" to listOf(mapOf("id" to "user", "label" to me["name"], "email" to me["email"], "kind" to "user")),
            "recipients" to emptyList<Any>(), "my_links" to table("media_share_links").filter { it["user_id"] == me["id"] }))
    }
    route("GET", "$M/media/share/recipients") { c ->
        val q = c.query["q"]
        ok(mapOf("items" to table("customers").filter { matches(it, q) }.map { r ->
            mapOf("id" to r["id"], "uuid" to r["uuid"], "name" to (r["name"] ?: r["company_name"] ?: ""), "email" to r["email"], "code" to r["code"],
                "contacts" to (r["contacts"] as? List<Map<String, Any?>>).orEmpty().filter { it["email"] != null }.map { k ->
                    mapOf("id" to k["id"], "name" to (k["name"] ?: listOfNotNull(k["first_name"], k["last_name"]).joinToString(" ")), "email" to k["email"])
                })
        }))
    }
    route("POST", "$M/media/share/link") { c ->
        val days = (c.fields["expiry_days"] as? Number)?.toLong()
        val row = insert("media_share_links", mapOf("label" to c.fields["label"], "max_downloads" to c.fields["max_downloads"],
            "expires_at" to days?.let { LocalDate.now().plusDays(it).toString() }, "download_count" to 0, "is_valid" to true,
            "created_at" to now(), "user_id" to c.user!!["id"], "file_uuids" to c.fields["file_uuids"], "folder_ids" to c.fields["folder_ids"]))
        row["url"] = "${url}s/${row["uuid"]}"
        ok(row)
    }
    route("GET", "$M/media/share/links") { c -> ok(mapOf("items" to table("media_share_links").filter { it["user_id"] == c.user!!["id"] })) }
    route("PATCH", "$M/media/share/links/{id}") { c ->
        table("media_share_links").firstOrNull { id(it["id"]) == id(c.params["id"]) }?.let { it.putAll(c.fields); ok(it) } ?: error(404, "NOT_FOUND")
    }
    route("DELETE", "$M/media/share/links/{id}") { c ->
        if (table("media_share_links").removeIf { id(it["id"]) == id(c.params["id"]) }) ok(null) else error(404, "NOT_FOUND")
    }
    route("POST", "$M/media/share/email") { c ->
        val to = (c.fields["to"] as? List<Any?>).orEmpty().map { it.toString() }
        if (to.isEmpty()) return@route validationError("to", "Ajoutez au moins un destinataire.")
        // This stub sends no e-mail: it only records the request in media_share_emails and answers
        // with a fixed attached count of 0.
        insert("media_share_emails", c.fields)
        ok(mapOf("attached" to 0, "linked" to true, "to" to to))
    }
    // Fichier : lecture, annotation, corbeille, restauration, copie, rotation, versions, usages.
    route("GET", "$M/media/{uuid}") { c -> file(c.params["uuid"])?.let { ok(gedFile(it)) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$M/media/{uuid}") { c ->
        val f = file(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        c.fields["original_filename"]?.let { f["original_filename"] = it }
        for (k in listOf("title", "caption", "alt_text", "description", "geo_lat", "geo_lng", "geo_address")) if (c.fields.containsKey(k)) f[k] = c.fields[k]
        (c.fields["tags"] as? List<Any?>)?.let { t -> f["tags"] = t.map { mapOf("id" to null, "name" to it.toString(), "color" to null) } }
        if (c.fields["clear_geo"] == true) listOf("geo_lat", "geo_lng", "geo_address").forEach { f[it] = null }
        ok(gedFile(f))
    }
    route("DELETE", "$M/media/{uuid}") { c -> file(c.params["uuid"])?.let { it["deleted_at"] = now(); ok(null) } ?: error(404, "NOT_FOUND") }
    route("POST", "$M/media/{uuid}/restore") { c -> file(c.params["uuid"])?.let { it["deleted_at"] = null; ok(gedFile(it)) } ?: error(404, "NOT_FOUND") }
    route("DELETE", "$M/media/{uuid}/force") { c -> if (table("media_files").removeIf { it["uuid"] == c.params["uuid"] }) ok(null) else error(404, "NOT_FOUND") }
    route("POST", "$M/media/{uuid}/copy") { c ->
        val f = file(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        ok(gedFile(insert("media_files", f.filterKeys { it != "id" && it != "uuid" } + mapOf("folder_id" to id(c.fields["folder_id"]), "created_at" to now()))))
    }
    route("POST", "$M/media/{uuid}/rotate") { c ->
        val f = file(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        if (f["is_image"] != true && (f["mime_type"] as? String)?.startsWith("image/") != true) return@route error(422, "NOT_AN_IMAGE")
        f["rotation"] = (((f["rotation"] as? Number)?.toInt() ?: 0) + ((c.fields["degrees"] as? Number)?.toInt() ?: 0)).mod(360)
        ok(gedFile(f))
    }
    route("GET", "$M/media/{uuid}/versions") { c ->
        val f = file(c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val items = (f["versions"] as? List<Any?>).orEmpty()
        ok(mapOf("current_version" to items.size + 1, "items" to items))
    }
    // Comparaison : chaque source est le fichier (version actuelle) ou une de ses versions ; deux textes se comparent
    // ligne à ligne, sinon les contenus sont jugés par leur taille.
    route("POST", "$M/media/compare") { c ->
        val sources = (c.fields["items"] as? List<Map<String, Any?>>).orEmpty().map { s ->
            val f = file(s["uuid"] as? String) ?: return@route error(404, "NOT_FOUND")
            val v = id(s["version"])?.let { n -> (f["versions"] as? List<Map<String, Any?>>).orEmpty().firstOrNull { id(it["version_number"]) == n } }
                ?: if (s["version"] != null) return@route error(404, "NOT_FOUND") else f
            Triple(v, f, id(s["version"]))
        }
        if (sources.size < 2) return@route validationError("items", "Choisissez au moins deux éléments à comparer.")
        val items = sources.mapIndexed { i, (v, f, n) -> mapOf("index" to i, "name" to (v["original_filename"] ?: f["original_filename"]), "version" to n) }
        val pairs = (1 until sources.size).map { b ->
            val (x, y) = sources[0].first to sources[b].first
            val (tx, ty) = (x["text"] as? String)?.lines() to (y["text"] as? String)?.lines()
            if (tx != null && ty != null) mapOf("a" to 0, "b" to b, "mode" to "text", "identical" to (tx == ty),
                "similarity_percent" to 100.0 * tx.intersect(ty.toSet()).size / maxOf(1, maxOf(tx.size, ty.size)),
                "differences" to (tx - ty.toSet()).map { mapOf("old" to it) } + (ty - tx.toSet()).map { mapOf("new" to it) })
            else mapOf("a" to 0, "b" to b, "mode" to "binary", "identical" to (x["size"] == y["size"]))
        }
        ok(mapOf("items" to items, "pairs" to pairs))
    }
    route("GET", "$M/media/{uuid}/usage") { c -> file(c.params["uuid"])?.let { ok(mapOf("items" to (it["usage"] ?: emptyList<Any>()))) } ?: error(404, "NOT_FOUND") }
}

/** Erreur de validation Laravel : un message par champ. */
private fun StandIn.validationError(field: String, message: String) =
    StandIn.Reply(422, mapOf("success" to false, "message" to message, "errors" to mapOf(field to listOf(message)),
        "error" to mapOf("code" to "VALIDATION", "message" to message)))
