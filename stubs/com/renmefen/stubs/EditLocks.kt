// Verrous d'édition des fiches (ui/components/EditLockController) : une seule session d'édition par fiche, les autres
// lisent ; la reprise de main passe le verrou à qui la demande. Les modifications non enregistrées d'une session qui
// perd la main sont mises de côté puis proposées à qui a la main, qui les reprend, les garde ou les écarte.
// Tables : edit_locks (type, id, session_id, user_id), edit_lock_drafts (type, record_id, user_id, reason, fields, status).
package com.renmefen.stubs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private const val LOCKS = "api/v1/mobile/edit-locks"

/** Table des fiches de chaque type verrouillable, pour comparer un brouillon à la version enregistrée. */
private val RECORDS = mapOf("affaire" to "affaires", "customer" to "customers", "ticket" to "tickets", "intervention" to "interventions",
    "document" to "documents", "maintenance_contract" to "maint_contracts")
private val REASONS = mapOf("lost" to "Connexion perdue")

@Suppress("UNCHECKED_CAST")
fun StandIn.editLockRoutes() {
    fun held(c: StandIn.Call) = table("edit_locks").firstOrNull { it["type"] == c.fields["type"] && it["id"] == c.fields["id"] }
    fun name(user: Row?) = listOfNotNull(user?.get("first_name"), user?.get("last_name")).joinToString(" ")
    fun info(lock: Row, c: StandIn.Call): Map<String, Any?> {
        val holder = find("users", "id", lock["user_id"]?.toString())
        return mapOf("held_by_me" to (lock["session_id"] == c.fields["session_id"]), "same_user" to (lock["user_id"] == c.user?.get("id")),
            "holder_name" to name(holder), "heartbeat_seconds" to 30)
    }
    // Brouillons encore ouverts de la fiche, chacun comparé champ à champ à la version enregistrée.
    fun drafts(c: StandIn.Call): List<Map<String, Any?>> = table("edit_lock_drafts")
        .filter { it["type"] == c.fields["type"] && it["record_id"] == c.fields["id"] && it["status"] == "open" }.map { d ->
            val record = RECORDS[d["type"]]?.let { t -> table(t).firstOrNull { it["uuid"] == d["record_id"] || it["id"]?.toString() == d["record_id"] } }
            val fields = d["fields"] as Map<String, Any?>
            mapOf("id" to d["id"], "user_name" to name(find("users", "id", d["user_id"]?.toString())), "is_mine" to (d["user_id"] == c.user?.get("id")),
                "reason_label" to (REASONS[d["reason"]] ?: d["reason"]), "status" to d["status"], "saved_label" to d["saved_label"],
                "changes" to fields.filter { (k, v) -> record?.get(k) != v }
                    .map { (k, v) -> mapOf("kind" to "field", "key" to k, "label" to k, "saved" to record?.get(k), "draft" to v) },
                "payload" to mapOf("fields" to fields))
        }
    // Dernier brouillon ouvert de la fiche : qui a la main est prévenu au battement d'un brouillon plus récent que ceux qu'il a vus.
    fun latest(c: StandIn.Call) = drafts(c).maxOfOrNull { (it["id"] as Number).toLong() }
    route("POST", "$LOCKS/acquire") { c ->
        val lock = held(c)
        if (lock == null || lock["session_id"] == c.fields["session_id"]) {
            val mine = lock ?: mutableMapOf<String, Any?>("type" to c.fields["type"], "id" to c.fields["id"], "session_id" to c.fields["session_id"],
                "user_id" to c.user?.get("id")).also { table("edit_locks").add(it) }
            ok(mapOf("status" to "acquired", "lock" to info(mine, c), "drafts" to drafts(c), "drafts_latest_id" to latest(c)))
        } else ok(mapOf("status" to "locked", "lock" to info(lock, c)))
    }
    route("POST", "$LOCKS/heartbeat") { c ->
        val lock = held(c)
        ok(mapOf("status" to if (lock?.get("session_id") == c.fields["session_id"]) "ok" else "lost", "lock" to lock?.let { info(it, c) },
            "drafts_latest_id" to latest(c)))
    }
    route("POST", "$LOCKS/release") { c ->
        table("edit_locks").removeIf { it["type"] == c.fields["type"] && it["id"] == c.fields["id"] && it["session_id"] == c.fields["session_id"] }
        ok(mapOf("status" to "released"))
    }
    // Reprise de main : le verrou passe à la session qui la demande ; l'ancienne le voit perdu à son prochain battement.
    route("POST", "$LOCKS/takeover") { c ->
        val lock = held(c) ?: mutableMapOf<String, Any?>("type" to c.fields["type"], "id" to c.fields["id"]).also { table("edit_locks").add(it) }
        lock["session_id"] = c.fields["session_id"]
        lock["user_id"] = c.user?.get("id")
        ok(mapOf("status" to "acquired", "lock" to info(lock, c)))
    }
    // Mise de côté des modifications non enregistrées d'une session (champs du brouillon, motif).
    route("POST", "$LOCKS/draft") { c ->
        val fields = (c.fields["draft"] as? Map<String, Any?>)?.get("fields") ?: return@route error(422, "VALIDATION_ERROR", "draft requis")
        val d = insert("edit_lock_drafts", mapOf("type" to c.fields["type"], "record_id" to c.fields["id"], "user_id" to c.user?.get("id"),
            "session_id" to c.fields["session_id"], "reason" to c.fields["reason"], "fields" to fields, "status" to "open",
            "saved_label" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))))
        ok(mapOf("status" to "saved", "drafts_latest_id" to d["id"]))
    }
    route("POST", "$LOCKS/drafts") { c -> ok(mapOf("status" to "ok", "drafts" to drafts(c))) }
    // Résolution d'un brouillon de la fiche : repris (applied), gardé de côté (kept) ou écarté (discarded).
    route("POST", "$LOCKS/drafts/resolve") { c ->
        val d = table("edit_lock_drafts").firstOrNull { it["id"]?.toString() == c.fields["draft_id"]?.toString() &&
            it["type"] == c.fields["type"] && it["record_id"] == c.fields["id"] } ?: return@route error(404, "NOT_FOUND")
        d["status"] = c.fields["action"]
        d["resolved_by"] = c.user?.get("id")
        ok(mapOf("status" to d["status"]))
    }
}
