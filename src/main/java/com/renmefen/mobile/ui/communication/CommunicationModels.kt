package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.ui.components.arrayParams
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// ── Helpers partagés ───────────────────────────────────────────────────────

const val CAP_MAIL_FOLDER_ID = "communication.inbox.folder_id"

/**
 * Règle du sélecteur de dossiers :
 *  - dossier **virtuel** (sans id > 0) → filtre `folder=<name>` ;
 *  - dossiers tous **réels** + serveur compatible (`folder_id`) → `folder_id=…` exact ;
 *  - dossier **réel** + serveur ancien → `folder=<name>`.
 * `arrayForm` = multi-valeur répétée (`folder[]`) vs scalaire CSV.
 */
fun mailFolderParams(selected: List<String>, known: List<MailFolder>?, folderIdSupported: Boolean, arrayForm: Boolean): Map<String, String> {
    // Blank names are dropped and duplicates removed, so ["Inbox", "", "Inbox"] yields ["Inbox"].
    val names = selected.filter { it.isNotBlank() }.distinct()
    // No usable name means no folder filter at all.
    if (names.isEmpty()) return emptyMap()
    if (folderIdSupported) {
        // Folders without an id above zero are excluded; if two share a name, the later one's id
        // wins.
        val idByName = (known ?: emptyList()).filter { (it.id ?: 0L) > 0 }.associate { it.name to it.id!! }
        val ids = names.mapNotNull { idByName[it] }
        // Every name must resolve: two names with only one id fall through to the name filter
        // below.
        if (ids.size == names.size) return mapOf("folder_id" to ids.distinct().joinToString(","))
        // Au moins un dossier sans id > 0 → repli sur le nom.
    }
    // Scalar form joins names with commas, e.g. folder=Inbox,Sent.
    return if (arrayForm) arrayParams("folder", names) else mapOf("folder" to names.joinToString(","))
}

/**
 * Body JSON dont les clés à `null` SONT conservées — la sérialisation Moshi
 * par défaut les omet.
 */
internal fun nullableJson(body: Map<String, Any?>): RequestBody {
    val t = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    val adapter: JsonAdapter<Map<String, Any?>> = ApiClient.moshi.adapter(t)
    val json = adapter.serializeNulls().toJson(body)
    return json.toRequestBody("application/json; charset=utf-8".toMediaType())
}

/** Tons de réponse : valeur API ↔ libellé. */
val REPLY_TONES = listOf("professionnel" to "Professionnel", "cordial" to "Cordial", "concis" to "Concis", "commercial" to "Commercial")

/** Types d'entités rattachables. */
val LINK_KINDS = listOf("customer" to "Client", "affaire" to "Affaire", "project" to "Projet", "ticket" to "Ticket")

fun draftStatusLabel(s: String?) = when (s) {
    "pending" -> "À valider"; "sent" -> "Envoyé"; "rejected" -> "Refusé"
    // Null and empty both show a dash; other statuses are capitalised, e.g. "draft" becomes
    // "Draft".
    null, "" -> "—"
    else -> s.replaceFirstChar { it.uppercase() }
}

/** Clé backend d'un statut de campagne (`completed` quand envoyé). */
fun campaignStatusKey(s: String?) = when (s) {
    "sent" -> "completed"; "scheduled" -> "scheduled"; "sending" -> "in_progress"
    "paused" -> "suspended"; "cancelled" -> "cancelled"; "draft" -> "draft"
    else -> s ?: ""
}
