// Chiffrage (ui/affaires : AffaireRepository rebasé par module hôte) : feuille de chiffrage d'une affaire, d'un appel
// d'offres ou d'un document (lignes, ordre, produits du catalogue, détail, verrou, code de main-d'œuvre, aperçu PDF),
// coefficients (natures, postes, poussage, verrou des réglages) et copilote IA (demande, affinage, application,
// rejet, annulation d'une étape).
// Table : chiffrages, un enregistrement par propriétaire (« owner » = uuid de l'affaire, de l'AO ou du document), créé
// vide au premier appel pour une affaire ou un AO (un document sans feuille n'en a pas) ; le catalogue vient de pim_products.
package com.renmefen.stubs

import java.util.Locale

@Suppress("UNCHECKED_CAST")
fun StandIn.chiffrageRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toDoubleOrNull()?.toLong()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()
    fun list(r: Row, key: String) = (r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<Row>)
    fun r2(v: Double) = Math.round(v * 100) / 100.0
    fun r3(v: Double) = Math.round(v * 1000) / 1000.0
    val natureLabels = mapOf("labor" to "Main-d'œuvre", "supply" to "Fournitures", "fee" to "Frais")
    val owners = mapOf("affaires" to "affaires", "appels-offres" to "appels_offres", "documents" to "documents")

    /** Propriétaire de la feuille (affaire, AO ou document) ; null s'il n'existe pas. */
    fun owner(c: StandIn.Call): Row? = owners[c.params["module"]]?.let { find(it, "uuid", c.params["uuid"]) }

    /** La feuille du propriétaire, créée vide (un lot) au premier appel, sauf pour un document (sans feuille : 404). */
    fun sheet(c: StandIn.Call): Row? {
        val o = owner(c) ?: return null
        return find("chiffrages", "owner", o["uuid"] as String) ?: if (c.params["module"] == "documents") null else insert("chiffrages", mapOf(
            "owner" to o["uuid"], "groups" to mutableListOf<Any?>(mutableMapOf("index" to 0L, "label" to "Chiffrage")),
            "lines" to mutableListOf<Any?>(), "settings" to mutableListOf<Any?>(), "ai_requests" to mutableListOf<Any?>()))
    }

    /** Écriture permise : un document seulement en brouillon. */
    fun canEdit(c: StandIn.Call): Boolean = c.params["module"] != "documents" || owner(c)?.get("status") == "draft"
    fun group(s: Row, index: Any?) = list(s, "groups").firstOrNull { id(it["index"]) == id(index) }
    fun frozen(s: Row, line: Row) = group(s, line["group_index"])?.get("frozen") == true
    fun ruleOf(s: Row, nature: Any?) = list(s, "settings").firstOrNull { it["target_type"] == "nature" && it["nature"] == nature }

    /** Montants calculés d'une ligne : vente unitaire = déboursé × coefficient. */
    fun line(s: Row, l: Row): Row {
        val q = num(l["quantity"]) ?: 0.0
        val cu = num(l["cost_unit"]) ?: 0.0
        val coef = num(l["coef"]) ?: 1.0
        val priced = l["type"] !in setOf("section", "text")
        return LinkedHashMap(l).apply {
            put("group_label", group(s, l["group_index"])?.get("label"))
            if (priced) {
                put("sell_unit", r2(cu * coef)); put("total_cost", r2(q * cu)); put("total_sell", r2(q * cu * coef))
            }
            put("is_locked", l["is_locked"] == true)
            put("is_detached", l["is_detached"] == true)
        }
    }

    fun view(c: StandIn.Call, s: Row): Map<String, Any?> {
        val lines = list(s, "lines").map { line(s, it) }
        val o = owner(c)!!
        val cost = lines.sumOf { num(it["total_cost"]) ?: 0.0 }
        val sell = lines.sumOf { num(it["total_sell"]) ?: 0.0 }
        return mapOf(
            "affaire" to mapOf("uuid" to o["uuid"], "code" to (o["code"] ?: o["number"] ?: o["reference"]), "name" to (o["name"] ?: o["title"])),
            "can_edit" to canEdit(c),
            "groups" to list(s, "groups").map { g ->
                val mine = lines.filter { id(it["group_index"]) == id(g["index"]) }
                g + mapOf("lines" to mine.size, "cost" to r2(mine.sumOf { num(it["total_cost"]) ?: 0.0 }),
                    "sell" to r2(mine.sumOf { num(it["total_sell"]) ?: 0.0 }))
            },
            "totals" to mapOf("lines" to lines.size, "cost" to r2(cost), "sell" to r2(sell), "margin" to r2(sell - cost)),
            "statistics" to mapOf("sheet" to mapOf("sell" to r2(sell)),
                "by_nature" to lines.filter { it["nature"] != null }.groupBy { it["nature"] as String }.map { (n, ls) ->
                    mapOf("nature" to n, "label" to natureLabels[n], "sheet" to r2(ls.sumOf { num(it["total_sell"]) ?: 0.0 }), "quoted" to 0.0, "invoiced" to 0.0)
                }),
            "lines" to lines,
            "labor_codes" to list(s, "labor_codes"),
        )
    }

    fun bad(message: String, field: String) = StandIn.Reply(422, mapOf("success" to false, "error" to mapOf(
        "code" to "VALIDATION_ERROR", "message" to message, "fields" to mapOf(field to listOf(message)))))

    /** La feuille et la ligne visées, refusées si le document n'est plus modifiable ou la ligne figée. */
    fun writable(c: StandIn.Call, s: Row, l: Row?): StandIn.Reply? = when {
        !canEdit(c) -> error(403, "NOT_EDITABLE", "Ce chiffrage n'est plus modifiable.")
        l != null && frozen(s, l) -> error(409, "FROZEN", "Ligne d'un devis validé : elle est figée.")
        else -> null
    }

    val base = "api/v1/mobile/{module}/{uuid}"

    route("GET", "$base/chiffrage") { c -> sheet(c)?.let { ok(view(c, it)) } ?: error(404, "NOT_FOUND") }

    // ---- catalogue ----
    route("GET", "$base/chiffrage/products") { c ->
        val q = c.query["q"].orEmpty()
        val hits = table("pim_products").filter { p -> listOf("sku", "name").any { (p[it] as? String)?.contains(q, true) == true } }
            .map { p -> mapOf("id" to p["id"], "sku" to p["sku"], "name" to p["name"], "purchase_price" to p["price_ht"],
                "sell_price" to p["price_ht"], "source" to "catalog") }
        ok(mapOf("items" to hits))
    }
    route("POST", "$base/chiffrage/products") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val p = table("pim_products").firstOrNull { id(it["id"]) == id(c.fields["product_id"]) } ?: return@route bad("Produit inconnu.", "product_id")
        val lines = list(s, "lines")
        val after = lines.firstOrNull { id(it["id"]) == id(c.fields["after_line_id"]) }
        val section = lines.firstOrNull { id(it["id"]) == id(c.fields["section_id"]) }
        val gi = id(after?.get("group_index") ?: section?.get("group_index") ?: c.fields["group_index"]) ?: 0L
        if (group(s, gi)?.get("frozen") == true) return@route error(409, "FROZEN", "Ce devis est figé.")
        val nature = if (p["kind"] == "service") "labor" else "supply"
        val row: Row = linkedMapOf("id" to (lines.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1, "group_index" to gi,
            "type" to "product", "nature" to nature, "designation" to p["name"], "code" to p["sku"], "code_source" to "product",
            "unit" to "u", "quantity" to (num(c.fields["quantity"]) ?: 1.0), "cost_unit" to p["price_ht"],
            "coef" to (num(ruleOf(s, nature)?.get("coef")) ?: 1.0), "product_id" to p["id"],
            "section_id" to (section?.get("id") ?: after?.get("section_id")), "show_in_client" to true)
        // Dessous la ligne visée, en tête de la section visée, sinon en fin de lot.
        val at = when {
            after != null -> lines.indexOf(after) + 1
            section != null -> lines.indexOf(section) + 1
            else -> lines.indexOfLast { id(it["group_index"]) == gi } + 1
        }
        lines.add(if (at <= 0) lines.size else at, row)
        ok(view(c, s))
    }

    // ---- lignes ----
    route("POST", "$base/chiffrage/lines") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        if ((c.fields["designation"] as? String).isNullOrBlank()) return@route bad("La désignation est obligatoire.", "designation")
        val gi = id(c.fields["group_index"]) ?: 0L
        if (group(s, gi) == null) return@route bad("Lot inconnu.", "group_index")
        val lines = list(s, "lines")
        val row: Row = LinkedHashMap(c.fields)
        row["id"] = (lines.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1
        row["group_index"] = gi
        lines.add(lines.indexOfLast { id(it["group_index"]) == gi } + 1, row)
        ok(view(c, s))
    }
    route("GET", "$base/chiffrage/lines/{id}") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val raw = list(s, "lines").firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        val l = line(s, raw)
        val p = table("pim_products").firstOrNull { id(it["id"]) == id(l["product_id"]) }
        val code = l["labor_code"] as String?
        ok(mapOf("id" to l["id"], "frozen" to frozen(s, l), "detached" to l["is_detached"], "locked" to l["is_locked"], "nature" to l["nature"],
            "coef" to mapOf("applied" to l["coef"], "coef" to (ruleOf(s, l["nature"])?.get("coef") ?: l["coef"]),
                "cost_unit" to l["cost_unit"], "source" to (l["coef_source"] ?: "nature")),
            "labor" to if (l["nature"] == "labor") mapOf("code" to code,
                "label" to list(s, "labor_codes").firstOrNull { it["code"] == code }?.get("label"), "source" to l["code_source"]) else null,
            "purchase" to p?.let { mapOf("catalog" to it["price_ht"], "net" to l["cost_unit"], "source" to "product") },
            "product" to p?.let { mapOf("sku" to it["sku"], "name" to it["name"]) },
            "margin" to (num(l["total_sell"])?.let { sell ->
                val m = sell - (num(l["total_cost"]) ?: 0.0)
                mapOf("amount" to r2(m), "rate" to if (sell > 0) r2(m / sell * 100) else null)
            })))
    }
    route("PATCH", "$base/chiffrage/lines/{id}") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val l = list(s, "lines").firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        writable(c, s, l)?.let { return@route it }
        // Une ligne protégée ne change plus, sauf pour lever la protection.
        if (l["is_locked"] == true && c.fields.keys.any { it != "is_locked" }) return@route error(409, "LOCKED", "Ligne protégée : déverrouillez-la d'abord.")
        if (c.fields.containsKey("designation") && (c.fields["designation"] as? String).isNullOrBlank())
            return@route bad("La désignation est obligatoire.", "designation")
        l.putAll(c.fields)
        if (c.fields.containsKey("coef")) l["coef_source"] = "line"
        ok(view(c, s))
    }
    route("DELETE", "$base/chiffrage/lines/{id}") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val l = list(s, "lines").firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        writable(c, s, l)?.let { return@route it }
        if (l["is_locked"] == true) return@route error(409, "LOCKED", "Ligne protégée : déverrouillez-la d'abord.")
        list(s, "lines").remove(l)
        ok(view(c, s))
    }
    route("POST", "$base/chiffrage/lines/{id}/code") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val l = list(s, "lines").firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        writable(c, s, l)?.let { return@route it }
        when (c.fields["action"]) {
            "set" -> {
                val code = c.fields["labor_code"] as? String
                if (list(s, "labor_codes").none { it["code"] == code }) return@route bad("Code de main-d'œuvre inconnu.", "labor_code")
                l["labor_code"] = code; l["code_source"] = "manual"
            }
            "detach" -> l["is_detached"] = true
            "reattach" -> l["is_detached"] = false
            else -> return@route bad("Action inconnue.", "action")
        }
        ok(view(c, s))
    }
    route("POST", "$base/chiffrage/reorder") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val ids = (c.fields["ids"] as? List<Any?>).orEmpty().map(::id)
        val lines = list(s, "lines")
        if (ids.toSet() != lines.map { id(it["id"]) }.toSet() || ids.size != lines.size) return@route bad("L'ordre doit citer chaque ligne une fois.", "ids")
        val byId = lines.associateBy { id(it["id"]) }
        val next = ids.map { byId.getValue(it) }
        lines.clear(); lines.addAll(next)
        next.forEachIndexed { i, l -> l["sort_order"] = i + 1 }
        ok(view(c, s))
    }
    route("GET", "$base/chiffrage/preview-pdf") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val g = group(s, c.query["group"]) ?: return@route error(404, "NOT_FOUND", "Lot inconnu.")
        val rows = list(s, "lines").filter { id(it["group_index"]) == id(g["index"]) }.map { line(s, it) }
        val text = rows.joinToString("\n") { "${it["designation"]} ${it["quantity"] ?: ""} ${it["total_sell"] ?: ""}" }
        // The reply starts with a PDF header and ends with `%%EOF`, but in between it holds only
        // the group label, the layout and one line of plain text per row. With no page objects or
        // cross-reference table, PDF readers will not render it as a document, unlike a real PDF.
        StandIn.Reply(200, "%PDF-1.4\n% ${g["label"]} (${c.query["layout"]})\n$text\n%%EOF\n".toByteArray())
    }

    // ---- coefficients ----
    /** Postes d'une nature : les lignes regroupées par catégorie. */
    fun posts(lines: List<Row>) = lines.groupBy { it["category_id"] }.map { (cat, ls) ->
        mapOf("target_type" to "category", "target_id" to cat, "kind" to "category", "label" to (ls.first()["category"] ?: "Sans catégorie"),
            "lines" to ls.size, "quantity" to ls.sumOf { num(it["quantity"]) ?: 0.0 },
            "cost" to r2(ls.sumOf { num(it["total_cost"]) ?: 0.0 }), "sell" to r2(ls.sumOf { num(it["total_sell"]) ?: 0.0 }),
            "coef" to ls.mapNotNull { num(it["coef"]) }.distinct().singleOrNull())
    }
    route("GET", "$base/coefficients") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val gi = c.query["group"]?.let(::id)
        val lines = list(s, "lines").filter { gi == null || id(it["group_index"]) == gi }.map { line(s, it) }
            .filter { it["nature"] != null && it["type"] !in setOf("section", "text") }
        val cost = lines.sumOf { num(it["total_cost"]) ?: 0.0 }
        val sell = lines.sumOf { num(it["total_sell"]) ?: 0.0 }
        val hours = lines.filter { it["nature"] == "labor" }.sumOf { num(it["quantity"]) ?: 0.0 }
        val overheads = list(s, "overheads").map { o -> o + mapOf("amount" to r2(cost * (num(o["rate"]) ?: 0.0) / 100)) }
        val margin = sell - cost - overheads.sumOf { num(it["amount"]) ?: 0.0 }
        ok(mapOf(
            "group" to gi,
            "sections" to lines.groupBy { it["nature"] as String }.map { (n, ls) ->
                val sc = ls.sumOf { num(it["total_cost"]) ?: 0.0 }
                mapOf("nature" to n, "label" to natureLabels[n], "posts" to posts(ls), "cost" to r2(sc),
                    "sell" to r2(ls.sumOf { num(it["total_sell"]) ?: 0.0 }), "coef" to ruleOf(s, n)?.get("coef"),
                    "hours" to if (n == "labor") ls.sumOf { num(it["quantity"]) ?: 0.0 } else null)
            },
            "overheads" to overheads,
            "totals" to mapOf("cost" to r2(cost), "sell" to r2(sell), "coef" to if (cost > 0) r3(sell / cost) else null, "hours" to hours,
                "margin" to r2(margin), "margin_rate" to if (sell > 0) r2(margin / sell * 100) else null,
                "gross_margin" to r2(sell - cost), "gross_margin_rate" to if (sell > 0) r2((sell - cost) / sell * 100) else null),
            "settings" to list(s, "settings"),
            "warning" to if (lines.any { it["is_locked"] == true }) "Les lignes protégées gardent leur coefficient." else null,
        ))
    }

    /** Règle le coefficient d'une nature (ou le pousse sur tous ses postes) ; les lignes protégées sont épargnées. */
    fun applyNature(s: Row, nature: String, coef: Double, push: Boolean): Map<String, Any?> {
        val rule = ruleOf(s, nature) ?: linkedMapOf<String, Any?>(
            "id" to ((list(s, "settings").mapNotNull { x -> id(x["id"]) }.maxOrNull() ?: 0L) + 1),
            "target_type" to "nature", "nature" to nature, "is_locked" to false).also { r -> list(s, "settings").add(r) }
        rule["coef"] = coef
        val touched = list(s, "lines").filter { l ->
            l["nature"] == nature && l["is_locked"] != true && !frozen(s, l) && (push || l["coef_source"] == null || l["coef_source"] == "nature")
        }
        touched.forEach { it["coef"] = coef; it["coef_source"] = null }
        return mapOf("applied" to touched.size, "targets" to posts(list(s, "lines").filter { it["nature"] == nature }).size)
    }
    route("POST", "$base/coefficients") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val coef = num(c.fields["coef"])?.takeIf { it > 0 } ?: return@route bad("Le coefficient doit être positif.", "coef")
        if (c.fields["target_type"] == "nature") {
            val nature = c.fields["nature"] as? String ?: return@route bad("Nature manquante.", "nature")
            if (ruleOf(s, nature)?.get("is_locked") == true) return@route error(409, "LOCKED", "Coefficient verrouillé.")
            return@route ok(applyNature(s, nature, coef, false))
        }
        val touched = list(s, "lines").filter { l ->
            id(l["category_id"]) == id(c.fields["target_id"]) && l["is_locked"] != true && !frozen(s, l) && l["type"] !in setOf("section", "text")
        }
        touched.forEach { it["coef"] = coef; it["coef_source"] = c.fields["target_type"] }
        ok(mapOf("applied" to touched.size, "targets" to 1))
    }
    route("POST", "$base/coefficients/push") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val coef = num(c.fields["coef"])?.takeIf { it > 0 } ?: return@route bad("Le coefficient doit être positif.", "coef")
        val nature = c.fields["nature"] as? String ?: return@route bad("Nature manquante.", "nature")
        if (ruleOf(s, nature)?.get("is_locked") == true) return@route error(409, "LOCKED", "Coefficient verrouillé.")
        ok(applyNature(s, nature, coef, true))
    }
    route("POST", "$base/coefficients/{setting}/lock") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val rule = list(s, "settings").firstOrNull { id(it["id"]) == id(c.params["setting"]) } ?: return@route error(404, "NOT_FOUND")
        rule["is_locked"] = rule["is_locked"] != true
        ok(mapOf("id" to rule["id"], "is_locked" to rule["is_locked"]))
    }

    // ---- copilote IA ----
    val catalog = listOf(
        mapOf("op" to "set_nature_coef", "label" to "Régler le coefficient d'une nature", "group" to "coefficients", "undoable" to true, "dangerous" to false),
    )
    val natureWords = mapOf("main" to "labor", "mo" to "labor", "pose" to "labor", "fourniture" to "supply", "matériel" to "supply", "frais" to "fee")

    /** Lecture de la consigne : une nature nommée et un coefficient donnent une opération ; sinon une question. */
    fun propose(s: Row, prompt: String, parent: Row?, user: Row?): Row {
        val words = prompt.lowercase(Locale.FRANCE)
        val nature = natureWords.entries.firstOrNull { (w, _) -> Regex("\\b$w").containsMatchIn(words) }?.value
            ?: (parent?.get("proposal") as? Map<String, Any?>)?.let { ((it["operations"] as? List<Map<String, Any?>>)?.firstOrNull()?.get("params") as? Map<String, Any?>)?.get("nature") as? String }
        val coef = Regex("(\\d+[.,]\\d+|\\d+)").findAll(words).map { it.value.replace(',', '.').toDouble() }.firstOrNull { it in 0.5..5.0 }
        val ops = if (nature != null && coef != null) listOf(mapOf("op" to "set_nature_coef", "known" to true,
            "label" to "${natureLabels[nature]} : coefficient × ${String.format(Locale.FRANCE, "%.3f", coef)}",
            "group" to "coefficients", "params" to mapOf("nature" to nature, "coef" to coef),
            "reason" to "Demandé : « $prompt »", "impact" to "${list(s, "lines").count { it["nature"] == nature && it["is_locked"] != true }} ligne(s) recalculée(s)")) else emptyList()
        val reqs = list(s, "ai_requests")
        val row: Row = linkedMapOf("id" to (reqs.mapNotNull { id(it["id"]) }.maxOrNull() ?: 0L) + 1, "parent_id" to parent?.get("id"),
            "kind" to if (parent != null) "refine" else "propose", "prompt" to prompt, "status" to "proposed", "status_label" to "Proposée",
            "proposal" to mapOf("message" to if (ops.isEmpty()) "Je n'ai pas compris quelle nature régler." else "Voici ce que je propose.",
                "operations" to ops, "questions" to if (ops.isEmpty()) listOf("Quelle nature (main-d'œuvre, fournitures, frais) et quel coefficient ?") else emptyList<String>(),
                "warnings" to emptyList<String>()),
            "applied" to mutableListOf<Any?>(), "user" to user?.let { listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") },
            "created_at" to java.time.Instant.now().toString(), "is_decidable" to ops.isNotEmpty())
        reqs.add(0, row)
        return row
    }
    fun request(c: StandIn.Call, s: Row) = list(s, "ai_requests").firstOrNull { id(it["id"]) == id(c.params["id"]) }

    route("GET", "$base/ai/history") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("items" to list(s, "ai_requests"), "catalog" to catalog))
    }
    route("GET", "$base/ai/suggestions") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        // Une suggestion par nature chiffrée, tirée de son coefficient actuel.
        val natures = list(s, "lines").mapNotNull { it["nature"] as? String }.distinct()
        ok(mapOf("suggestions" to natures.map { n ->
            val coef = num(ruleOf(s, n)?.get("coef"))
            mapOf("short" to "Revoir ${natureLabels[n] ?: n}", "text" to "Passe ${(natureLabels[n] ?: n).lowercase(Locale.FRANCE)} à ${String.format(Locale.FRANCE, "%.2f", (coef ?: 1.0) + 0.05)}",
                "why" to coef?.let { "Coefficient actuel × ${String.format(Locale.FRANCE, "%.3f", it)}" }, "context" to true)
        }, "templates" to emptyList<Any>()))
    }
    route("POST", "$base/ai/propose") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val prompt = (c.fields["prompt"] as? String)?.trim()
        if (prompt.isNullOrEmpty()) return@route bad("La demande est vide.", "prompt")
        ok(mapOf("pending" to false, "item" to propose(s, prompt, null, c.user)))
    }
    route("GET", "$base/ai/{id}") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        request(c, s)?.let { ok(mapOf("item" to it)) } ?: error(404, "NOT_FOUND")
    }
    route("POST", "$base/ai/{id}/refine") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val parent = request(c, s) ?: return@route error(404, "NOT_FOUND")
        val instruction = (c.fields["instruction"] as? String)?.trim()
        if (instruction.isNullOrEmpty()) return@route bad("La précision est vide.", "instruction")
        parent["status"] = "refined"; parent["status_label"] = "Affinée"; parent["is_decidable"] = false
        ok(mapOf("pending" to false, "item" to propose(s, instruction, parent, c.user)))
    }
    route("POST", "$base/ai/{id}/apply") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val r = request(c, s) ?: return@route error(404, "NOT_FOUND")
        if (r["is_decidable"] != true) return@route error(409, "NOT_DECIDABLE", "Cette demande est déjà décidée.")
        writable(c, s, null)?.let { return@route it }
        val ops = ((r["proposal"] as Map<String, Any?>)["operations"] as List<Map<String, Any?>>)
        val chosen = (c.fields["indexes"] as? List<Any?>)?.mapNotNull { id(it)?.toInt() } ?: ops.indices.toList()
        val applied = list(r, "applied")
        chosen.filter { it in ops.indices }.forEach { i ->
            val p = ops[i]["params"] as Map<String, Any?>
            val nature = p["nature"] as String
            val before = num(ruleOf(s, nature)?.get("coef"))
            if (ruleOf(s, nature)?.get("is_locked") == true) {
                applied.add(linkedMapOf("index" to i, "ok" to false, "skipped" to true, "message" to "Coefficient verrouillé : ignoré."))
            } else {
                val res = applyNature(s, nature, num(p["coef"])!!, false)
                applied.add(linkedMapOf("index" to i, "ok" to true, "message" to "${res["applied"]} ligne(s) recalculée(s).", "before" to before))
            }
        }
        r["status"] = "applied"; r["status_label"] = "Appliquée"; r["is_decidable"] = false
        r["decider"] = c.user?.let { listOfNotNull(it["first_name"], it["last_name"]).joinToString(" ") }
        ok(mapOf("item" to r))
    }
    route("POST", "$base/ai/{id}/reject") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val r = request(c, s) ?: return@route error(404, "NOT_FOUND")
        if (r["is_decidable"] != true) return@route error(409, "NOT_DECIDABLE", "Cette demande est déjà décidée.")
        r["status"] = "rejected"; r["status_label"] = "Rejetée"; r["is_decidable"] = false
        ok(mapOf("item" to r))
    }
    route("POST", "$base/ai/{id}/undo") { c ->
        val s = sheet(c) ?: return@route error(404, "NOT_FOUND")
        val r = request(c, s) ?: return@route error(404, "NOT_FOUND")
        writable(c, s, null)?.let { return@route it }
        val step = list(r, "applied").firstOrNull { id(it["index"]) == id(c.fields["index"]) && it["ok"] == true && it["undone"] != true }
            ?: return@route error(409, "NOT_UNDOABLE", "Cette étape ne peut pas être annulée.")
        val op = ((r["proposal"] as Map<String, Any?>)["operations"] as List<Map<String, Any?>>)[id(step["index"])!!.toInt()]
        val nature = (op["params"] as Map<String, Any?>)["nature"] as String
        val res = applyNature(s, nature, num(step["before"]) ?: 1.0, false)
        step["undone"] = true; step["undo_message"] = "Annulée : ${res["applied"]} ligne(s) remise(s) à × ${String.format(Locale.FRANCE, "%.3f", num(step["before"]) ?: 1.0)}."
        ok(mapOf("item" to r))
    }
}
