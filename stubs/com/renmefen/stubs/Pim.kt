// Catalogue produits (ui/pim/PimRepository) : liste filtrée et paginée avec facettes, fiche produit avec variantes
// et attributs. Table : pim_products.
package com.renmefen.stubs

private const val PIM = "api/v1/mobile/pim/products"

fun StandIn.pimRoutes() {
    route("GET", PIM) { c ->
        val q = c.query["search"]
        val all = table("pim_products").filter { r ->
            (q.isNullOrBlank() || listOf(r["name"], r["sku"]).any { (it as? String)?.contains(q, true) == true }) &&
                listOf("kind", "status", "family").all { k -> c.query[k].isNullOrBlank() || r[k] == c.query[k] }
        }.let { rows ->
            val key = c.query["sort"] ?: return@let rows
            val sorted = rows.sortedBy { it[key]?.toString() }
            if (c.query["dir"] == "desc") sorted.reversed() else sorted
        }
        val per = c.query["per_page"]?.toIntOrNull() ?: 40
        val p = c.query["page"]?.toIntOrNull() ?: 1
        val last = maxOf(1, (all.size + per - 1) / per)
        ok(mapOf(
            "items" to all.drop((p - 1) * per).take(per).map { it.filterKeys { k -> k !in setOf("variants", "attributes") } },
            "meta" to mapOf("current_page" to p, "last_page" to last, "total" to all.size, "per_page" to per, "has_more" to (p < last)),
            "facets" to listOf("kind", "status", "family").associateWith { k ->
                all.groupingBy { it[k] as? String ?: "" }.eachCount().filterKeys { it.isNotEmpty() }.map { (v, n) -> mapOf("key" to v, "count" to n) }
            },
        ))
    }
    route("GET", "$PIM/{id}") { c ->
        find("pim_products", "id", c.params["id"])?.let { r ->
            ok(r + mapOf("variants_count" to ((r["variants"] as? List<*>)?.size ?: 0)))
        } ?: error(404, "NOT_FOUND")
    }
}
