// Verrous d'édition des fiches (ui/components/EditLockController) : une seule session d'édition par fiche, les autres
// lisent. Table : edit_locks (type, id, session_id, user_id).
package com.renmefen.stubs

private const val LOCKS = "api/v1/mobile/edit-locks"

fun StandIn.editLockRoutes() {
    fun held(c: StandIn.Call) = table("edit_locks").firstOrNull { it["type"] == c.fields["type"] && it["id"] == c.fields["id"] }
    fun info(lock: Row, c: StandIn.Call): Map<String, Any?> {
        val holder = find("users", "id", lock["user_id"]?.toString())
        return mapOf("held_by_me" to (lock["session_id"] == c.fields["session_id"]), "same_user" to (lock["user_id"] == c.user?.get("id")),
            "holder_name" to listOfNotNull(holder?.get("first_name"), holder?.get("last_name")).joinToString(" "), "heartbeat_seconds" to 30)
    }
    route("POST", "$LOCKS/acquire") { c ->
        val lock = held(c)
        if (lock == null || lock["session_id"] == c.fields["session_id"]) {
            val mine = lock ?: mutableMapOf<String, Any?>("type" to c.fields["type"], "id" to c.fields["id"], "session_id" to c.fields["session_id"],
                "user_id" to c.user?.get("id")).also { table("edit_locks").add(it) }
            ok(mapOf("status" to "acquired", "lock" to info(mine, c)))
        } else ok(mapOf("status" to "locked", "lock" to info(lock, c)))
    }
    route("POST", "$LOCKS/heartbeat") { c ->
        val lock = held(c)
        ok(mapOf("status" to if (lock?.get("session_id") == c.fields["session_id"]) "ok" else "lost", "lock" to lock?.let { info(it, c) }))
    }
    route("POST", "$LOCKS/release") { c ->
        table("edit_locks").removeIf { it["type"] == c.fields["type"] && it["id"] == c.fields["id"] && it["session_id"] == c.fields["session_id"] }
        ok(mapOf("status" to "released"))
    }
}
