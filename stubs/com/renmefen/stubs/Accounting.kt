// Comptabilité (ui/accounting : AccountingRepository, AccountingEntryRepository) : synthèse, écritures (liste,
// comptabilisation, validation, extourne, suppression, saisie), balance, TVA (CA3), grand livre et options de saisie.
// Tables : acct_entries (avec leurs lignes), acct_journals, acct_accounts, acct_fiscal_years.
package com.renmefen.stubs

import java.time.LocalDate

private const val ACC = "api/v1/mobile/accounting"

@Suppress("UNCHECKED_CAST")
fun StandIn.accountingRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: 0.0
    fun lines(e: Row) = e["lines"] as? List<Map<String, Any?>> ?: emptyList()
    fun entry(c: StandIn.Call) = find("acct_entries", "id", c.params["id"])
    fun fiscalYear() = table("acct_fiscal_years").firstOrNull { it["status"] != "closed" }
    fun totals(e: Row): Row = e.apply {
        this["total_debit"] = lines(e).sumOf { num(it["debit"]) }; this["total_credit"] = lines(e).sumOf { num(it["credit"]) }
    }
    fun number(e: Row) { if (e["entry_number"] == null) e["entry_number"] = "EC" + e["id"].toString().padStart(5, '0') }
    // Lignes comptabilisées (hors brouillons), base de la balance, du grand livre et de la TVA.
    fun postedLines() = table("acct_entries").filter { it["status"] != "draft" }.flatMap { e -> lines(e).map { it to e } }
    fun action(e: Row, extra: Map<String, Any?> = emptyMap()) = ok(mapOf("id" to e["id"], "entry_number" to e["entry_number"], "status" to e["status"]) + extra)

    // Indicateurs calculés sur les écritures comptabilisées : la période (mois, trimestre, année) fixe la fenêtre
    // « courante » et la précédente ; créances, dettes, trésorerie et TVA sont des soldes à date.
    route("GET", "$ACC/dashboard") { c ->
        val all = table("acct_entries")
        val today = LocalDate.now()
        val start = when (c.query["periode"]) {
            "trimestre" -> today.withMonth((today.monthValue - 1) / 3 * 3 + 1).withDayOfMonth(1)
            "annee" -> today.withDayOfYear(1)
            else -> today.withDayOfMonth(1)
        }
        val months = when (c.query["periode"]) { "trimestre" -> 3L; "annee" -> 12L; else -> 1L }
        val prevStart = start.minusMonths(months)
        fun dated(l: Pair<Map<String, Any?>, Row>) = (l.second["entry_date"] as? String)?.let(LocalDate::parse)
        fun sum(prefix: String, from: LocalDate? = null, to: LocalDate? = null) = postedLines().filter { l ->
            (l.first["account_code"] as? String)?.startsWith(prefix) == true &&
                (from == null || dated(l)?.let { it >= from } == true) && (to == null || dated(l)?.let { it < to } == true)
        }.sumOf { num(it.first["debit"]) - num(it.first["credit"]) }
        val yearStart = (fiscalYear()?.get("start_date") as? String)?.let(LocalDate::parse) ?: today.withDayOfYear(1)
        val ca = -sum("7", start); val charges = sum("6", start)
        ok(mapOf(
            "kpis" to mapOf(
                "ca_mois_courant" to ca, "ca_mois_precedent" to -sum("7", prevStart, start), "ca_ytd" to -sum("7", yearStart),
                "charges_mois" to charges, "charges_ytd" to sum("6", yearStart),
                "marge_brute_valeur" to ca - charges, "marge_brute_mois" to if (ca > 0) (ca - charges) / ca * 100 else null,
                "creances_clients" to sum("411"), "dettes_fournisseurs" to -sum("401"), "tresorerie" to sum("512"),
                "tva_a_reverser" to -sum("4457") - sum("4456"),
            ),
            "counts" to mapOf("entries" to all.size, "draft" to all.count { it["status"] == "draft" }, "posted" to all.count { it["status"] != "draft" }),
            "recent" to all.sortedByDescending { it["entry_date"] as? String }.take(5),
            "fiscal_year" to fiscalYear(),
        ))
    }
    route("GET", "$ACC/entries") { c ->
        val q = c.query["search"]
        val all = table("acct_entries").filter { e ->
            (c.query["status"].isNullOrBlank() || e["status"] == c.query["status"]) &&
                (c.query["journal_id"].isNullOrBlank() || id(e["journal_id"]) == id(c.query["journal_id"])) &&
                (q.isNullOrBlank() || listOf(e["label"], e["entry_number"]).any { (it as? String)?.contains(q, true) == true })
        }.sortedByDescending { it["entry_date"] as? String }
        val per = c.query["per_page"]?.toIntOrNull() ?: 30
        val p = c.query["page"]?.toIntOrNull() ?: 1
        ok(mapOf("items" to all.drop((p - 1) * per).take(per), "journals" to table("acct_journals"),
            "meta" to mapOf("current_page" to p, "last_page" to maxOf(1, (all.size + per - 1) / per), "total" to all.size)))
    }
    route("POST", "$ACC/entries/{id}/post") { c ->
        val e = entry(c)?.takeIf { it["status"] == "draft" } ?: return@route error(422, "NOT_DRAFT")
        e["status"] = "posted"; number(e); action(e)
    }
    route("POST", "$ACC/entries/{id}/validate") { c ->
        val e = entry(c)?.takeIf { it["status"] == "posted" } ?: return@route error(422, "NOT_POSTED")
        e["status"] = "validated"; action(e)
    }
    route("POST", "$ACC/entries/{id}/reverse") { c ->
        val e = entry(c)?.takeIf { it["status"] != "draft" } ?: return@route error(422, "NOT_POSTED")
        val rev = insert("acct_entries", e.filterKeys { it !in setOf("id", "uuid", "entry_number") } + mapOf(
            "label" to "Extourne ${e["entry_number"]}" + ((c.fields["reason"] as? String)?.let { " : $it" } ?: ""),
            "status" to "posted",
            "lines" to lines(e).map { it + mapOf("debit" to it["credit"], "credit" to it["debit"]) },
        ))
        number(totals(rev)); e["status"] = "reversed"
        action(e, mapOf("reversal_id" to rev["id"], "reversal_number" to rev["entry_number"]))
    }
    route("DELETE", "$ACC/entries/{id}") { c ->
        val e = entry(c)?.takeIf { it["status"] == "draft" } ?: return@route error(422, "NOT_DRAFT")
        table("acct_entries").remove(e); action(e)
    }
    route("GET", "$ACC/form-options") { _ ->
        ok(mapOf("fiscal_year" to fiscalYear(), "journals" to table("acct_journals"), "accounts" to table("acct_accounts"), "cost_centers" to emptyList<Any?>()))
    }
    route("POST", "$ACC/entries") { c ->
        val journal = find("acct_journals", "id", c.fields["journal_id"]?.toString()) ?: return@route error(422, "VALIDATION", "Journal inconnu.")
        val ls = (c.fields["lines"] as? List<Map<String, Any?>>).orEmpty().map { l ->
            val a = find("acct_accounts", "id", l["account_id"]?.toString())
            l + mapOf("account_code" to a?.get("code"), "account_name" to a?.get("name"))
        }
        val e = totals(insert("acct_entries", c.fields + mapOf("lines" to ls, "status" to "draft",
            "journal_code" to journal["code"], "journal_name" to journal["name"])))
        ok(mapOf("id" to e["id"], "entry_number" to e["entry_number"], "status" to e["status"]))
    }
    route("GET", "$ACC/balance") { _ ->
        val accounts = postedLines().groupBy { it.first["account_code"] as? String ?: "" }.map { (code, ls) ->
            val d = ls.sumOf { num(it.first["debit"]) }; val cr = ls.sumOf { num(it.first["credit"]) }
            mapOf("code" to code, "name" to ls.first().first["account_name"], "class" to code.take(1), "debit" to d, "credit" to cr, "balance" to d - cr)
        }.sortedBy { it["code"] as String }
        val td = accounts.sumOf { num(it["debit"]) }; val tc = accounts.sumOf { num(it["credit"]) }
        ok(mapOf("fiscal_year" to fiscalYear(), "accounts" to accounts, "total_debit" to td, "total_credit" to tc, "balanced" to (Math.abs(td - tc) < 0.005)))
    }
    route("GET", "$ACC/vat") { c ->
        fun sum(prefix: String, side: String) = postedLines().filter { (it.first["account_code"] as? String)?.startsWith(prefix) == true }.sumOf { num(it.first[side]) }
        val collectee = sum("4457", "credit") - sum("4457", "debit")
        val deductible = sum("4456", "debit") - sum("4456", "credit")
        val solde = collectee - deductible - num(c.query["report"]) - num(c.query["acomptes"])
        ok(mapOf("fiscal_year" to fiscalYear(), "basis" to "debits", "ca3" to mapOf(
            "ca_total_comptable" to sum("7", "credit") - sum("7", "debit"), "tva_collectee_total" to collectee,
            "tva_deductible_total" to deductible, "tva_intracom_due" to 0.0,
            "solde_a_payer" to maxOf(solde, 0.0), "solde_en_credit" to maxOf(-solde, 0.0))))
    }
    route("GET", "$ACC/ledger") { c ->
        val code = c.query["account_code"]
        val acc = table("acct_accounts").firstOrNull { it["code"] == code }
        var running = 0.0
        val ls = postedLines().filter { it.first["account_code"] == code }.sortedBy { it.second["entry_date"] as? String }.map { (l, e) ->
            running += num(l["debit"]) - num(l["credit"])
            mapOf("entry_number" to e["entry_number"], "entry_date" to e["entry_date"], "journal_code" to e["journal_code"],
                "label" to (l["description"] ?: e["label"]), "debit" to num(l["debit"]), "credit" to num(l["credit"]), "running" to running)
        }
        ok(mapOf("account" to (acc ?: mapOf("code" to code)), "lines" to ls, "total_debit" to ls.sumOf { num(it["debit"]) },
            "total_credit" to ls.sumOf { num(it["credit"]) }, "balance" to running,
            "message" to if (ls.isEmpty()) "Aucun mouvement sur ce compte." else null))
    }
}
