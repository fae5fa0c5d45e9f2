// Interventions (ui/interventions : InterventionRepository) : liste, fiche, création, modification, transitions
// (statut, démarrage, fin, signature), notes, facture, catégories, recherche client, prix client, pièces jointes.
package com.renmefen.stubs

import java.util.UUID

private const val INT = "api/v1/mobile/interventions"

@Suppress("UNCHECKED_CAST")
fun StandIn.interventionsRoutes() {
    fun itv(c: StandIn.Call) = find("interventions", "uuid", c.params["uuid"])
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun customer(id: Any?) = table("customers").firstOrNull { id(it["id"]) == id(id) }
    // Champs calculés comme le serveur : client, total de chaque ligne (remise déduite) et totaux, droits.
    fun derive(r: Row): Row {
        customer(r["customer_id"])?.let { r["customer"] = mapOf("uuid" to it["uuid"], "name" to it["name"], "phone" to it["phone"], "mobile" to it["mobile"]); r["customer_name"] = it["name"] }
        val items = (r["items"] as? List<MutableMap<String, Any?>>).orEmpty()
        items.forEach { it["total_ht"] = ((it["quantity"] as? Number)?.toDouble() ?: 0.0) * ((it["unit_price_ht"] as? Number)?.toDouble() ?: 0.0) *
            (1 - ((it["discount_percent"] as? Number)?.toDouble() ?: 0.0) / 100) }
        val ht = items.sumOf { it["total_ht"] as Double }
        r["total_ht"] = ht; r["total_ttc"] = ht * 1.2
        r["can"] = mapOf("manage" to true, "generate_invoice" to true)
        r["status_version"] = "s1-${r["status"]}"
        return r
    }
    fun action(r: Row) = ok(mapOf("uuid" to r["uuid"], "status" to r["status"], "signed_at" to r["signed_at"]))
    // Verrou optimiste des transitions : un If-Match qui n'est plus la version de statut est refusé (409 CONFLICT)
    // avec l'état du serveur ; sinon la transition [to] s'applique.
    fun transition(c: StandIn.Call, to: (Row) -> Unit): StandIn.Reply {
        val r = itv(c) ?: return error(404, "NOT_FOUND")
        val version = "s1-${r["status"]}"
        val base = c.headers["if-match"]
        if (base != null && base != version) return StandIn.Reply(409, mapOf("success" to false, "error" to mapOf("code" to "CONFLICT",
            "message" to "Intervention modifiée ailleurs entre-temps.",
            "details" to mapOf("version" to version, "current" to mapOf("status" to r["status"]), "fields" to listOf("status")))))
        to(r)
        return action(r)
    }

    route("GET", "$INT/categories") { ok(mapOf("items" to table("intervention_categories"))) }
    route("GET", "$INT/sla-policies") { ok(mapOf("items" to emptyList<Any>())) }
    route("GET", "$INT/customers/search") { c ->
        val q = c.query["q"].orEmpty()
        ok(mapOf("items" to table("customers").filter { (it["name"] as? String)?.contains(q, true) == true }
            .map { mapOf("id" to it["id"], "uuid" to it["uuid"], "name" to it["name"], "email" to it["email"]) }))
    }
    route("GET", "$INT/product-price") { c ->
        val p = table("pim_products").firstOrNull { id(it["id"]) == id(c.query["product_id"]) } ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("product_id" to p["id"], "sku" to p["sku"], "name" to p["name"], "unit_price_ht" to p["price_ht"], "tax_rate" to 20.0, "unit" to "u"))
    }
    route("DELETE", "$INT/attachments/{id}") { c ->
        val done = table("interventions").any { r -> (r["attachments"] as? MutableList<Map<String, Any?>>)?.removeIf { id(it["id"]) == id(c.params["id"]) } == true }
        if (done) ok(null) else error(404, "NOT_FOUND")
    }
    route("GET", INT) { c ->
        val q = c.query["search"]
        val all = table("interventions").map(::derive).filter { r ->
            (q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) }) &&
                (c.query["status"].isNullOrBlank() || r["status"] == c.query["status"])
        }
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + 19) / 20)
        ok(mapOf("items" to all.drop((p - 1) * 20).take(20), "can" to mapOf("create" to true),
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to all.size)))
    }
    route("GET", "$INT/{uuid}") { c -> itv(c)?.let { ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("POST", INT) { c ->
        val n = table("interventions").size + 1
        ok(derive(insert("interventions", c.fields + mapOf("uuid" to UUID.randomUUID().toString(), "id" to n.toLong(),
            "reference" to "INT-%04d".format(n), "attachments" to mutableListOf<Any>()))))
    }
    route("PUT", "$INT/{uuid}") { c -> itv(c)?.let { it.putAll(c.fields); ok(derive(it)) } ?: error(404, "NOT_FOUND") }
    route("PUT", "$INT/{uuid}/notes") { c -> itv(c)?.let { it.putAll(c.fields); ok(c.fields) } ?: error(404, "NOT_FOUND") }
    route("PATCH", "$INT/{uuid}/status") { c -> transition(c) { it["status"] = c.fields["status"] } }
    route("POST", "$INT/{uuid}/start") { c -> transition(c) { it["status"] = "in_progress" } }
    route("POST", "$INT/{uuid}/complete") { c -> transition(c) { it["status"] = "completed" } }
    route("POST", "$INT/{uuid}/sign") { c ->
        val r = itv(c) ?: return@route error(404, "NOT_FOUND")
        r["is_signed"] = true; r["signatory_name"] = c.fields["signatory_name"]; r["signed_at"] = c.fields["signed_at"] ?: "2026-01-01T00:00:00Z"
        action(r)
    }
    route("POST", "$INT/{uuid}/generate-invoice") { c ->
        val r = itv(c) ?: return@route error(404, "NOT_FOUND")
        r["is_factured"] = true; r["document_uuid"] = UUID.randomUUID().toString()
        ok(mapOf("document_uuid" to r["document_uuid"], "document_number" to "FA-" + r["reference"]))
    }
    // Envoi multipart : la pièce (partie « file ») est notée par son nom de fichier, avec son type et sa description.
    route("POST", "$INT/{uuid}/attachments") { c ->
        val r = itv(c) ?: return@route error(404, "NOT_FOUND")
        val list = r.getOrPut("attachments") { mutableListOf<Any?>() } as MutableList<Any?>
        val f = c.form()
        val a = mapOf("id" to (list.size + 1).toLong() + 1000 * id(r["id"])!!, "name" to (f["file"]?.firstOrNull() ?: "fichier"),
            "type" to (f["type"]?.firstOrNull() ?: "document"), "description" to f["description"]?.firstOrNull())
        list.add(a); ok(a)
    }
}
