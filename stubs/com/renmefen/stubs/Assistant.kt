// Jules (ui/shell AssistantRepository, JulesInstructionsRepository, JulesReviewsRepository, JulesMemoryRepository) et
// la recherche globale. Le « modèle » est la table ai_answers : la première ligne dont le mot `when` figure dans le
// message donne la réponse (texte, liens, navigation, proposition à confirmer) ; le stand-in tient le reste : fils et
// messages avec leur contexte d'écran, jetons des propositions, exécution (insertion dans la table visée), journal et
// annulation, mémoires, consignes (brouillon, essai, versions, rattrapage sur les mails) et revues.
// Tables : ai_answers, ai_conversations, ai_messages, ai_proposals, ai_journal, ai_memories,
// ai_instructions, ai_reviews.
package com.renmefen.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Registers HTTP routes answered from in-memory tables: a case-insensitive search over four
 * tables, assistant chat turns, token-confirmed proposals with a journal and undo, conversation
 * history, memories, user instructions and their reviews. A chat turn reuses or creates a
 * conversation, stores the user message and replies from the first ai_answers row whose `when`
 * occurs in the text; a `propose` map becomes a pending proposal that confirm turns into an insert
 * plus a journal row. Per-user lists go through mine, which keeps rows whose user_id is null or
 * matches the caller. Instruction conditions are matched against the mails table for dry runs,
 * estimates and backfills.
 */
private const val AI = "api/v1/mobile/ai"
private const val INS = "$AI/instructions"
private val blockJson = com.squareup.moshi.Moshi.Builder().build().adapter(Any::class.java)

@Suppress("UNCHECKED_CAST")
fun StandIn.assistantRoutes() {
    fun id(v: Any?) = (v as? Number)?.toLong() ?: v?.toString()?.toLongOrNull()
    fun now() = OffsetDateTime.now().toString()
    fun mine(name: String, c: StandIn.Call) = table(name).filter { it["user_id"] == null || id(it["user_id"]) == id(c.user?.get("id")) }

    // ---------------- recherche globale ----------------
    // Le texte cherché arrive dans le paramètre `q`. `uuid` porte la clé de la route de la fiche (l'id pour un ticket).
    val searched = listOf(
        Triple("affaires", "Affaires", listOf("name", "reference")),
        Triple("customers", "Clients", listOf("name", "company_name")),
        Triple("documents", "Documents", listOf("number", "title")),
        Triple("tickets", "Tickets", listOf("subject", "number")),
    )
    val keyOf = mapOf("tickets" to "id")
    route("GET", "api/v1/mobile/search") { c ->
        val q = c.query["q"]?.trim().orEmpty()
        if (q.length < 2) return@route error(422, "VALIDATION_ERROR", "Recherche trop courte")
        val results = searched.flatMap { (name, type, fields) ->
            table(name).filter { r -> fields.any { (r[it] as? String)?.contains(q, true) == true } }.map { r ->
                val label = fields.firstNotNullOfOrNull { r[it] as? String }
                mapOf("module" to name, "type" to type, "uuid" to r[keyOf[name] ?: "uuid"]?.toString(), "label" to label,
                    "sub" to fields.drop(1).firstNotNullOfOrNull { r[it] as? String })
            }
        }
        ok(mapOf("results" to results))
    }

    // ---------------- conversation ----------------
    route("GET", "$AI/block") { c ->
        val pending = mine("ai_proposals", c).count { it["status"] == "pending" }
        val today = LocalDate.now().toString()
        ok(mapOf("version" to 1, "done_seconds" to 3, "pending_count" to pending,
            "done_today_count" to mine("ai_journal", c).count { (it["at"] as? String)?.startsWith(today) == true },
            "voice" to mapOf("enabled" to true, "confirm_enabled" to true, "confirm_phrases" to listOf("oui", "je confirme", "vas-y"),
                "cancel_phrases" to listOf("non", "annule"), "exit_phrases" to listOf("stop", "merci Jules")), "texts" to emptyMap<String, Any>()))
    }

    fun conversationsOf(c: StandIn.Call) = mine("ai_conversations", c).sortedByDescending { it["last_message_at"] as? String }

    /** Un tour : le message et son contexte sont gardés, la réponse tirée de ai_answers, la proposition mise en attente. */
    fun turn(c: StandIn.Call): Pair<Row, Map<String, Any?>> {
        val text = (c.fields["message"] as? String).orEmpty()
        val ctx = c.fields["context"] as? Map<String, Any?>
        val conv = id(c.fields["conversation_id"])?.let { cid -> conversationsOf(c).firstOrNull { id(it["id"]) == cid } }
            ?.takeIf { c.fields["new_conversation"] != true }
            ?: insert("ai_conversations", mapOf("user_id" to c.user?.get("id"), "title" to text.take(60),
                "context_module" to ctx?.get("module"), "context_type" to ctx?.get("type"), "context_id" to ctx?.get("id")))
        conv["last_message_at"] = now()
        insert("ai_messages", mapOf("conversation_id" to conv["id"], "role" to "user", "content" to text,
            "created_at" to now(), "metadata" to mapOf("context" to ctx, "screen" to c.fields["screen"])))
        val answer = table("ai_answers").firstOrNull { a -> (a["when"] as? String)?.let { text.contains(it, true) } == true }
        // Les liens d'action voyagent aussi dans le texte, en blocs ```json (ce que lit le flux et la reprise d'un fil).
        val blocks = (answer?.get("actions") as? List<Map<String, Any?>>).orEmpty()
            .joinToString("") { "\n```json\n" + blockJson.toJson(it + ("type" to "action")) + "\n```" }
        val reply = ((answer?.get("reply") as? String) ?: "Je n'ai pas d'élément sur « $text ».") + blocks
        val msg = insert("ai_messages", mapOf("conversation_id" to conv["id"], "role" to "assistant", "content" to reply, "created_at" to now()))
        val out = mutableMapOf<String, Any?>("message" to msg, "actions" to answer?.get("actions"), "navigate" to answer?.get("navigate"))
        (answer?.get("propose") as? Map<String, Any?>)?.let { p ->
            val token = UUID.randomUUID().toString()
            insert("ai_proposals", p + mapOf("token" to token, "user_id" to c.user?.get("id"), "status" to "pending", "conversation_id" to conv["id"]))
            val items = p["items"] as? List<*>
            out["server_actions"] = listOf(mapOf("action" to p["action"], "label" to p["label"], "items" to items,
                "executable" to (items?.size ?: 1), "token" to token, "expires_in" to 600, "voice_confirmable" to true,
                "speech_confirm" to "Je confirme ?"))
        }
        return conv to out
    }

    route("POST", "$AI/chat") { c ->
        val (conv, out) = turn(c)
        ok(out + ("conversation_id" to conv["id"]))
    }
    // Même tour, servi en événements : début, morceaux de texte, proposition, navigation, fin.
    route("POST", "$AI/chat/stream") { c ->
        val (conv, out) = turn(c)
        val msg = out["message"] as Row
        val events = mutableListOf<Any?>(mapOf("type" to "start", "conversation_id" to conv["id"]))
        (msg["content"] as String).split(Regex("(?<=\\s)")).forEach { events.add(mapOf("type" to "chunk", "content" to it)) }
        (out["server_actions"] as? List<Map<String, Any?>>)?.forEach { events.add(it + ("type" to "server_action")) }
        (out["navigate"] as? Map<String, Any?>)?.let { events.add(it + ("type" to "navigate")) }
        events.add(mapOf("type" to "done", "conversation_id" to conv["id"], "message_id" to msg["id"]))
        StandIn.Reply(200, StandIn.Events(events))
    }
    route("POST", "$AI/confirm") { c ->
        val p = find("ai_proposals", "token", c.fields["token"] as String?) ?: return@route error(404, "AI_TOKEN_UNKNOWN", "Proposition introuvable.")
        if (p["status"] != "pending") return@route error(409, "AI_TOKEN_USED", "Cette proposition a déjà été traitée.")
        if (c.fields["via"] == "voice" && p["voice"] == false)
            return@route error(403, "AI_VOICE_CONFIRM_FORBIDDEN", "Confirmez avec le bouton « Confirmer ».")
        p["status"] = "confirmed"
        val target = p["table"] as? String
        val record = target?.let { insert(it, (p["row"] as? Map<String, Any?>).orEmpty()) }
        val j = insert("ai_journal", mapOf("user_id" to c.user?.get("id"), "action" to p["action"], "label" to p["label"],
            "summary" to p["label"], "ok" to true, "at" to now(), "undoable" to (record != null),
            "table" to target, "record_uuid" to record?.get("uuid"), "via" to c.fields["via"]))
        ok(mapOf("confirmed" to true, "executed" to true, "journal" to mapOf("id" to j["id"], "undoable" to j["undoable"])),
            mapOf("message" to "Fait : ${p["label"]}."))
    }
    route("POST", "$AI/discard") { c ->
        val p = find("ai_proposals", "token", c.fields["token"] as String?) ?: return@route error(404, "AI_TOKEN_UNKNOWN")
        if (p["status"] == "pending") p["status"] = "discarded"
        ok(null)
    }
    route("GET", "$AI/journal") { c ->
        ok(mapOf("date" to LocalDate.now().toString(), "title" to "Journal de Jules",
            "items" to mine("ai_journal", c).sortedByDescending { id(it["id"]) }))
    }
    route("POST", "$AI/journal/{id}/undo") { c ->
        val j = mine("ai_journal", c).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        if (j["undoable"] != true || j["undone_at"] != null) return@route error(409, "AI_UNDO_IMPOSSIBLE", "Cette action ne peut plus être annulée.")
        table(j["table"] as String).removeIf { it["uuid"] == j["record_uuid"] }
        j["undone_at"] = now(); j["undoable"] = false
        ok(mapOf("undone" to true, "item" to j), mapOf("message" to "Action annulée."))
    }
    route("GET", "$AI/conversations") { c ->
        val list = conversationsOf(c).filter { r ->
            listOf("context_module", "context_type", "context_id").all { k -> c.query[k] == null || r[k]?.toString() == c.query[k] }
        }
        ok(mapOf("items" to list, "active_conversation_id" to list.firstOrNull()?.get("id")))
    }
    route("GET", "$AI/conversations/{id}/messages") { c ->
        val conv = conversationsOf(c).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        ok(mapOf("items" to table("ai_messages").filter { id(it["conversation_id"]) == id(conv["id"]) }))
    }
    route("DELETE", "$AI/conversations") { c ->
        val ids = conversationsOf(c).map { id(it["id"]) }.toSet()
        val msgs = table("ai_messages").count { id(it["conversation_id"]) in ids }
        table("ai_messages").removeIf { id(it["conversation_id"]) in ids }
        table("ai_conversations").removeIf { id(it["id"]) in ids }
        ok(mapOf("deleted" to ids.size, "messages" to msgs))
    }

    // ---------------- mémoire ----------------
    route("GET", "$AI/memories") { c -> ok(mapOf("items" to mine("ai_memories", c), "enabled" to true, "can_manage_company" to false)) }
    route("DELETE", "$AI/memories/{id}") { c ->
        val m = mine("ai_memories", c).firstOrNull { id(it["id"]) == id(c.params["id"]) } ?: return@route error(404, "NOT_FOUND")
        if (m["can_delete"] == false) return@route error(403, "FORBIDDEN", "Ce souvenir ne peut pas être oublié.")
        table("ai_memories").remove(m)
        ok(null)
    }

    // ---------------- consignes ----------------
    val actionLabels = mapOf("classify" to "Classer le mail", "reply_draft" to "Préparer une réponse", "create_ticket" to "Créer un ticket")

    fun conditionsMatch(cond: Map<String, Any?>?, mail: Row): Boolean {
        fun hit(key: String, field: String) = (cond?.get(key) as? List<*>).orEmpty().filterIsInstance<String>().let { words ->
            words.isEmpty() || words.any { w -> listOf(field).any { (mail[it] as? String)?.contains(w, true) == true } }
        }
        return hit("subject_contains", "subject") && hit("from_contains", "from_email") && hit("body_contains", "text")
    }
    fun mailsFor(cond: Map<String, Any?>?, since: String?) = table("mails").filter { m ->
        conditionsMatch(cond, m) && (since == null || ((m["received_at"] as? String) ?: "") >= since)
    }
    fun view(i: Row): Row = LinkedHashMap(i).also { v ->
        v["status_label"] = when (i["status"]) { "active" -> "Active"; "suspended" -> "Suspendue"; "archived" -> "Archivée"; else -> i["status"] }
        v["allowed_actions"] = (i["allowed_actions"] as? List<*>).orEmpty().map { mapOf("name" to it, "label" to actionLabels[it]) }
        v["can"] = mapOf("update" to true, "suspend" to (i["status"] == "active"), "resume" to (i["status"] == "suspended"),
            "archive" to (i["status"] != "archived"), "backfill" to (i["trigger"] == "mail_received"))
    }
    fun saveDraft(i: Row, d: Map<String, Any?>, c: StandIn.Call) {
        listOf("scope", "module", "trigger", "conditions", "title", "instruction", "allowed_actions", "auto_send",
            "apply_from", "apply_since", "backfill_mode").forEach { k -> if (d.containsKey(k)) i[k] = d[k] }
        i["version"] = (id(i["version"]) ?: 0) + 1
        val versions = (i["versions"] as? MutableList<Any?>) ?: mutableListOf<Any?>().also { i["versions"] = it }
        versions.add(0, mapOf("version" to i["version"], "title" to i["title"], "instruction" to i["instruction"],
            "changed_by" to c.user?.get("first_name"), "created_at" to now()))
    }
    fun problems(d: Map<String, Any?>): String? = when {
        (d["title"] as? String).isNullOrBlank() -> "Le titre est obligatoire."
        (d["instruction"] as? String).isNullOrBlank() -> "La consigne est obligatoire."
        else -> null
    }

    route("GET", INS) { c ->
        val scope = c.query["scope"] ?: "mine"
        val rows = mine("ai_instructions", c).filter { it["scope"] == scope && it["status"] != "archived" }
        ok(mapOf("modules" to rows.groupBy { (it["module"] as? String) ?: "general" }.map { (m, items) ->
            mapOf("module" to m, "label" to (items.first()["module_label"] ?: m), "items" to items.map(::view))
        }, "can" to mapOf("create_global" to false), "enabled" to true, "allowed_actions" to actionLabels, "texts" to emptyMap<String, Any>()))
    }
    // Brouillon tiré du texte : la première phrase fait le titre ; un texte qui parle de mails déclenche sur les mails
    // et garde comme critère de sujet les mots entre guillemets.
    route("POST", "$INS/draft") { c ->
        val text = (c.fields["text"] as? String).orEmpty().trim()
        if (text.isEmpty()) return@route error(422, "VALIDATION_ERROR", "Décrivez la consigne.")
        val quoted = Regex("[«\"]\\s*([^»\"]+?)\\s*[»\"]").findAll(text).map { it.groupValues[1] }.toList()
        val mail = text.contains("mail", true)
        ok(mapOf("draft" to mapOf("scope" to (c.fields["scope"] ?: "mine"), "module" to if (mail) "communication" else "general",
            "trigger" to if (mail) "mail_received" else "always",
            "conditions" to if (mail) mapOf("subject_contains" to quoted) else null,
            "title" to text.substringBefore('.').take(60), "instruction" to text,
            "allowed_actions" to if (mail) listOf(mapOf("name" to "classify", "label" to actionLabels["classify"])) else emptyList<Any>())))
    }
    route("POST", "$INS/dry-run") { c ->
        val d = c.fields["draft"] as? Map<String, Any?> ?: return@route error(422, "VALIDATION_ERROR")
        val mails = table("mails")
        val hits = mailsFor(d["conditions"] as? Map<String, Any?>, null)
        ok(mapOf("matched" to hits.size, "scanned" to mails.size, "samples" to hits.take(5).map { m ->
            mapOf("mail_subject" to m["subject"], "received_at" to m["received_at"],
                "would" to (d["allowed_actions"] as? List<*>).orEmpty().map { mapOf("action" to it, "label" to actionLabels[it]) })
        }))
    }
    route("POST", "$INS/backfill-estimate") { c ->
        val d = (c.fields["draft"] as? Map<String, Any?>) ?: find("ai_instructions", "uuid", c.fields["instruction_uuid"] as String?)
            ?: return@route error(404, "NOT_FOUND")
        val since = c.fields["since"] as? String ?: return@route error(422, "VALIDATION_ERROR", "Date de départ manquante.")
        val hits = mailsFor(d["conditions"] as? Map<String, Any?>, since)
        ok(mapOf("mails" to hits.size, "capped" to false, "oldest" to hits.mapNotNull { it["received_at"] as? String }.minOrNull(),
            "estimated_cost" to hits.size * 0.01))
    }
    route("POST", INS) { c ->
        val d = c.fields["draft"] as? Map<String, Any?> ?: return@route error(422, "VALIDATION_ERROR")
        problems(d)?.let { return@route error(422, "VALIDATION_ERROR", it) }
        val i = insert("ai_instructions", mapOf("user_id" to c.user?.get("id"), "status" to "active", "source" to "mobile",
            "trigger_count" to 0, "runs" to mutableListOf<Any?>()))
        saveDraft(i, d, c)
        ok(mapOf("instruction" to view(i)))
    }

    // Revues (avant les routes {uuid} qu'elles recouvriraient).
    // Libellés des statuts de revue, envoyés aussi dans les textes des listes (`statuses`).
    val reviewStatuses = mapOf("pending" to "À revoir", "approved" to "Approuvée", "applied" to "Appliquée", "rejected" to "Refusée",
        "identical" to "Identique", "failed" to "Échouée")
    fun reviewView(r: Row): Row = LinkedHashMap(r).also { v ->
        v["status_label"] = reviewStatuses[r["status"]]
        v["selectable"] = r["status"] == "pending"
    }
    fun decide(r: Row, status: String, note: String?, c: StandIn.Call) {
        r["status"] = status; r["decided_at"] = now(); r["decision_note"] = note
        r["decided_by"] = mapOf("id" to c.user?.get("id"), "name" to c.user?.get("first_name"))
        r["result"] = mapOf("ok" to true, "status" to status)
    }
    fun reviewOf(c: StandIn.Call): Row? = find("ai_reviews", "uuid", c.params["uuid"])
    route("GET", "$INS/reviews") { c ->
        val rows = mine("ai_reviews", c)
        ok(mapOf("batches" to rows.groupBy { it["batch"] as? String }.map { (b, items) ->
            val ins = find("ai_instructions", "uuid", items.first()["instruction_uuid"] as String?)
            mapOf("batch" to b, "started_at" to items.first()["created_at"], "total" to items.size,
                "instruction" to mapOf("uuid" to ins?.get("uuid"), "title" to ins?.get("title")),
                "counts" to items.groupingBy { it["status"] as String }.eachCount())
        }, "decisions" to rows.filter { it["status"] != "pending" }.map { r ->
            val ins = find("ai_instructions", "uuid", r["instruction_uuid"] as String?)
            mapOf("uuid" to r["uuid"], "instruction" to mapOf("uuid" to ins?.get("uuid"), "title" to ins?.get("title")),
                "mail" to r["mail"], "status" to r["status"], "status_label" to reviewView(r)["status_label"],
                "decided_by" to r["decided_by"], "decided_at" to r["decided_at"], "note" to r["decision_note"])
        }, "texts" to mapOf("statuses" to reviewStatuses)))
    }
    route("POST", "$INS/reviews/approve-many") { c ->
        val uuids = (c.fields["uuids"] as? List<*>).orEmpty().map { it.toString() }
        val results = uuids.map { u ->
            val r = find("ai_reviews", "uuid", u)
            if (r == null || r["status"] != "pending") mapOf("uuid" to u, "ok" to false, "status" to r?.get("status"), "message" to "Déjà traitée.")
            else { decide(r, "approved", null, c); mapOf("uuid" to u, "ok" to true, "status" to "approved") }
        }
        ok(mapOf("results" to results, "approved" to results.count { it["ok"] == true }))
    }
    route("GET", "$INS/reviews/{uuid}") { c -> reviewOf(c)?.let { ok(reviewView(it)) } ?: error(404, "NOT_FOUND") }
    for (action in listOf("approve", "reject")) route("POST", "$INS/reviews/{uuid}/$action") { c ->
        val r = reviewOf(c) ?: return@route error(404, "NOT_FOUND")
        if (r["status"] != "pending") return@route error(409, "REVIEW_DECIDED", "Cette proposition a déjà été traitée.")
        decide(r, if (action == "approve") "approved" else "rejected", c.fields["note"] as? String, c)
        ok(reviewView(r))
    }
    route("GET", "$INS/{uuid}/reviews") { c ->
        val ins = find("ai_instructions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val all = table("ai_reviews").filter { it["instruction_uuid"] == ins["uuid"] }
        ok(mapOf("instruction" to mapOf("uuid" to ins["uuid"], "title" to ins["title"], "version" to ins["version"], "apply_since" to ins["apply_since"]),
            "counts" to all.groupingBy { it["status"] as String }.eachCount(),
            "items" to all.filter { c.query["status"] == null || it["status"] == c.query["status"] }.map(::reviewView),
            "texts" to mapOf("statuses" to reviewStatuses)))
    }

    route("GET", "$INS/{uuid}") { c -> find("ai_instructions", "uuid", c.params["uuid"])?.let { ok(view(it)) } ?: error(404, "NOT_FOUND") }
    route("PUT", "$INS/{uuid}") { c ->
        val i = find("ai_instructions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val d = c.fields["draft"] as? Map<String, Any?> ?: return@route error(422, "VALIDATION_ERROR")
        problems(d)?.let { return@route error(422, "VALIDATION_ERROR", it) }
        saveDraft(i, d, c)
        ok(mapOf("instruction" to view(i)))
    }
    // Rattrapage : chaque mail reçu depuis `since` qui répond aux critères devient une revue (mode review) ou un passage.
    route("POST", "$INS/{uuid}/backfill") { c ->
        val i = find("ai_instructions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        // Date et mode arrivent dans le corps (ou, à défaut, dans la requête).
        val since = (c.fields["since"] as? String ?: c.query["since"]) ?: return@route error(422, "VALIDATION_ERROR", "Date de départ manquante.")
        val mode = (c.fields["mode"] as? String ?: c.query["mode"]) ?: "review"
        val hits = mailsFor(i["conditions"] as? Map<String, Any?>, since)
        val batch = UUID.randomUUID().toString()
        hits.forEach { m ->
            val would = (i["allowed_actions"] as? List<*>).orEmpty().map { mapOf("action" to it, "label" to actionLabels[it], "detail" to m["subject"]) }
            if (mode == "review") insert("ai_reviews", mapOf("user_id" to c.user?.get("id"), "instruction_uuid" to i["uuid"], "batch" to batch,
                "instruction_version" to i["version"], "status" to "pending", "created_at" to now(), "summary" to "${i["title"]} : ${m["subject"]}",
                "mail" to mapOf("uuid" to m["uuid"], "subject" to m["subject"], "from" to m["from_email"], "received_at" to m["received_at"]),
                "proposal" to would, "diff_count" to would.size,
                "diff" to would.map { mapOf("object" to "Mail", "field" to it["label"], "before" to m["subject"], "kind" to "change") }))
            else (i["runs"] as MutableList<Any?>).add(0, mapOf("id" to (i["runs"] as List<*>).size + 1, "status" to "done", "status_label" to "Appliquée",
                "summary" to i["title"], "mail_subject" to m["subject"], "created_at" to now()))
        }
        i.putAll(mapOf("apply_since" to since, "backfill_mode" to mode, "backfill_status" to "done", "backfill_total" to hits.size,
            "backfill_done" to hits.size, "backfill_started_at" to now(), "backfill_finished_at" to now()))
        ok(null, mapOf("message" to "${hits.size} mail(s) repris."))
    }
    route("POST", "$INS/{uuid}/backfill/cancel") { c ->
        val i = find("ai_instructions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        i["backfill_status"] = "cancelled"
        ok(null)
    }
    route("POST", "$INS/{uuid}/{action}") { c ->
        val i = find("ai_instructions", "uuid", c.params["uuid"]) ?: return@route error(404, "NOT_FOUND")
        val next = mapOf("suspend" to "suspended", "resume" to "active", "activate" to "active", "archive" to "archived")[c.params["action"]]
            ?: return@route error(404, "NOT_FOUND")
        i["status"] = next
        ok(null)
    }
}
