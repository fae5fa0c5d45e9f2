package com.renmefen.mobile.data

/**
 * Verrou d'édition des fiches : logique pure, sans état ni effet de bord.
 */
object EditLockLogic {
    const val LOST_TEXT =
        "Vous n'avez plus la main sur cette fiche (connexion perdue trop longtemps). " +
            "Vos modifications non enregistrées ont été mises de côté."

    /**
     * Fallback when heartbeat_seconds is absent; the result is clamped anyway, e.g. 10 gives 15,
     * 90 gives 60.
     */
    const val DEFAULT_HEARTBEAT_SECONDS = 30

    /** Sauf en lecture seule (Reader), l'enregistrement est toujours possible. */
    fun canSave(state: EditLockState): Boolean = state !is EditLockState.Reader

    /** Vue après acquisition, depuis la réponse du verrou. */
    fun stateAfterAcquire(res: EditLockResponse?): EditLockState {
        val r = res ?: return EditLockState.Free
        // Any unrecognised status, like a null response, falls back to Free.
        return when (r.status) {
            "acquired" -> EditLockState.Editor(r.lock)
            "locked" -> EditLockState.Reader(r.lock)
            "requested" -> EditLockState.Reader(r.lock, waitingText(r.lock), true)
            "denied" -> EditLockState.Reader(
                r.lock,
                notice = "La reprise de main n'est pas autorisée dans votre société.",
            )
            else -> EditLockState.Free
        }
    }

    /** Intervalle de heartbeat : heartbeat_seconds du serveur, borné [15, 60]. */
    fun heartbeatSeconds(lock: EditLockInfo?): Long =
        (lock?.heartbeatSeconds ?: DEFAULT_HEARTBEAT_SECONDS).coerceIn(15, 60).toLong()

    /** Description du détenteur du verrou. */
    fun holderText(lock: EditLockInfo?, label: String? = null): String {
        val who = lock?.holderName?.takeIf { it.isNotBlank() } ?: "Quelqu'un"
        val what = label?.takeIf { it.isNotBlank() } ?: "cette fiche"
        val since = lock?.sinceMinutes?.let { " depuis $it min" } ?: ""
        val device = lock?.device?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        // For the same user the holder name is not shown; the message points to another device or
        // screen.
        return if (lock?.sameUser == true) {
            "Vous modifiez $what sur un autre appareil ou écran$since$device."
        } else {
            "$who modifie $what$since$device."
        }
    }

    fun readerText(lock: EditLockInfo?, label: String? = null): String =
        holderText(lock, label) + " Lecture seule pour ne pas écraser son travail."

    fun waitingText(lock: EditLockInfo?): String {
        val holder = lock?.holderName?.takeIf { it.isNotBlank() } ?: "la personne qui a la main"
        return "Demande envoyée à $holder : ses modifications non enregistrées seront mises de côté, vous aurez la main dans quelques secondes."
    }

    fun yieldedText(takerName: String?): String {
        val taker = takerName?.takeIf { it.isNotBlank() } ?: "Quelqu'un"
        return "$taker a repris la main. Vos modifications non enregistrées ont été mises de côté : rien n'a été enregistré, elles lui sont proposées."
    }

    /** Reprise de main : lecteur non en attente, et même utilisateur ou reprise non refusée. */
    fun canTakeover(state: EditLockState): Boolean {
        // While a request is pending (status "requested"), no second takeover is offered.
        if (state !is EditLockState.Reader || state.waiting) return false
        // A null canTakeover counts as allowed. Only an explicit false blocks, and never when the
        // holder is the same user.
        return state.lock?.sameUser == true || state.lock?.canTakeover != false
    }

    fun takeoverLabel(lock: EditLockInfo?): String =
        if (lock?.sameUser == true) "Reprendre ici" else "Reprendre la main"

    /**
     * Image du brouillon soumise au verrou. On ne garde que les clés
     * { /^[a-z][a-z0-9_]*$/i } dont la valeur est string, number, boolean ou null.
     * Retourne { fields: {...} } non vide, sinon null.
     */
    fun draftOf(fields: Map<String, Any?>?): Map<String, Any?>? {
        val src = fields ?: emptyMap()
        val out = LinkedHashMap<String, Any?>()
        // Keeps e.g. "qty_2" or "Name"; drops "_x", "2a" or "a-b".
        val keyRe = Regex("^[a-z][a-z0-9_]*$", RegexOption.IGNORE_CASE)
        for ((k, v) in src) {
            if (!keyRe.matches(k)) continue
            // Nested maps and lists are skipped, as are values of any other type.
            if (v == null || v is String || v is Number || v is Boolean) out[k] = v
        }
        // Returns null, not an empty wrapper, when nothing survives, including on null input.
        return if (out.isEmpty()) null else mapOf("fields" to out)
    }

    /**
     * Comparaison du brouillon à la version lue, insensible aux blancs et aux
     * zéros décimaux.
     */
    fun changed(previous: Map<String, Any?>?, current: Map<String, Any?>?): Boolean =
        normalize(previous) != normalize(current)

    /**
     * Nulls and blank strings are dropped, so an absent key equals a null or blank one. Whole
     * Doubles lose ".0": 5.0 and "5" both give "5".
     */
    private fun normalize(m: Map<String, Any?>?): Map<String, String> {
        val src = m ?: emptyMap()
        val stringified = src.mapValues { (_, v) ->
            when (v) {
                null -> ""
                is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                else -> v.toString().trim()
            }
        }
        return stringified.filterValues { it.isNotEmpty() }
    }

    /** Brouillons encore proposés (statut absent ou « open »). */
    fun proposed(drafts: List<EditLockDraftItem>?): List<EditLockDraftItem> =
        (drafts ?: emptyList()).filter { (it.status ?: "open") == "open" }

    private fun describeValue(x: Any?): String {
        if (x == null) return "(vide)"
        // Whole Doubles print without ".0": 12.0 gives "12", 12.5 stays "12.5".
        if (x is Double) return if (x % 1.0 == 0.0) x.toLong().toString() else x.toString()
        // Blank text is shown as "(vide)", the same as null.
        val s = x.toString()
        return if (s.isBlank()) "(vide)" else s
    }

    /** Description lisible d'un changement. */
    fun describe(c: EditLockChange): String {
        // Falls back to the key when the label is null or blank, then to an empty string.
        val label = c.label?.takeIf { it.isNotBlank() } ?: c.key ?: ""
        return when (c.kind) {
            "line_created" -> "Ligne ajoutée : $label"
            "line_gone" -> "Ligne « $label » : supprimée depuis dans la version enregistrée"
            "line_deleted" -> "Ligne supprimée : $label"
            "field" -> "$label : ${describeValue(c.saved)} → ${describeValue(c.draft)}" +
                if (c.changedSinceRead == true) " (modifié depuis par un autre)" else ""
            "line_updated" -> {
                val detail = (c.fields ?: emptyList())
                    .joinToString(", ") { f ->
                        (f.label ?: f.key) + " " + describeValue(f.saved) + " → " + describeValue(f.draft)
                    }
                "Ligne « $label » : $detail"
            }
            else -> label
        }
    }

    /** En-tête d'un brouillon proposé : utilisateur · appareil · motif · date, sans les parties vides. */
    fun header(d: EditLockDraftItem): String =
        listOfNotNull(d.userName, d.device, d.reasonLabel, d.savedLabel)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
}
