/*
 * Holds the shared helpers for the ticket screens: a JSON request-body builder, catalogues that
 * map codes to French labels, status and priority colour keys, and date, duration and HTML-text
 * formatting. The label functions look a code up in its catalogue and show the raw code when it is
 * not listed. Every date helper goes through parseTicketInstant. When parsing fails, comparisons
 * return false and formatters return the raw text. Status colours first try a tone from KrmEnums
 * and otherwise use ticketStatusKey.
 */
package com.renmefen.mobile.ui.tickets

import androidx.core.text.HtmlCompat
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.theme.KrmStatus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Catalogues & helpers
internal fun partialJson(fields: Map<String, Any?>): RequestBody {
    val o = JSONObject()
    for ((k, v) in fields) {
        // A null value is stored as JSONObject.NULL so the key is sent as an explicit null;
        // putting a plain null would remove the key.
        when (v) {
            null -> o.put(k, JSONObject.NULL)
            is Collection<*> -> o.put(k, JSONArray(v))
            else -> o.put(k, v)
        }
    }
    // The body is the compact JSON text, sent as UTF-8 JSON.
    return o.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
}

/**
 * The empty code stands for the "all" choice in the filter lists.
 */
val TICKET_STATUS_FILTERS: List<Pair<String, String>> = listOf(
    "" to "Tous", "new" to "Nouveaux", "open" to "Ouverts", "pending" to "En attente",
    "resolved" to "Résolus", "closed" to "Fermés")

val TICKET_PRIORITY_FILTERS: List<Pair<String, String>> = listOf(
    "" to "Toutes", "urgent" to "Urgente", "high" to "Haute", "normal" to "Normale", "low" to "Basse")

val TICKET_STATUSES: List<Pair<String, String>> = listOf(
    "new" to "Nouveau", "open" to "Ouvert", "pending" to "En attente",
    "on_hold" to "En pause", "resolved" to "Résolu", "closed" to "Fermé")

val TICKET_PRIORITIES: List<Pair<String, String>> = listOf(
    "low" to "Basse", "normal" to "Normale", "medium" to "Moyenne",
    "high" to "Haute", "urgent" to "Urgente")

val TICKET_CREATE_PRIORITIES: List<Pair<String, String>> = listOf(
    "low" to "Basse", "normal" to "Normale", "high" to "Haute", "urgent" to "Urgente")

val TICKET_TYPES: List<Pair<String, String>> = listOf(
    "question" to "Question", "incident" to "Incident", "problem" to "Problème",
    "feature_request" to "Évolution", "task" to "Tâche")

val TICKET_CREATE_CHANNELS: List<Pair<String, String>> = listOf(
    "phone" to "Téléphone", "email" to "Email", "web" to "Web", "chat" to "Chat")

/**
 * An unknown code is returned as is, and null gives an empty string.
 */
fun ticketStatusLabel(status: String?): String = TICKET_STATUSES.firstOrNull { it.first == status }?.second ?: (status ?: "")

fun ticketPriorityLabel(priority: String?): String = TICKET_PRIORITIES.firstOrNull { it.first == priority }?.second ?: (priority ?: "")

/**
 * Only the fallback is capitalised, so an unlisted "bug" becomes "Bug" while catalogue labels are
 * kept unchanged.
 */
fun ticketTypeLabel(type: String?): String = TICKET_TYPES.firstOrNull { it.first == type }?.second ?: (type ?: "").replaceFirstChar { it.uppercase() }

fun ticketChannelLabel(channel: String?): String = when (channel) {
    "phone" -> "Téléphone"; "email" -> "E-mail"; "web" -> "Web"; "chat" -> "Chat"; "api" -> "API"; "mobile" -> "Mobile"
    else -> (channel ?: "").replaceFirstChar { it.uppercase() }
}

/**
 * Both "pending" and "on_hold" share the "pending" key, and any other value, including null, gives
 * "draft".
 */
fun ticketStatusKey(status: String?): String = when (status) { "new" -> "sent"; "open" -> "submitted"; "pending" -> "pending"; "on_hold" -> "pending"; "resolved" -> "completed"; "closed" -> "inactive"; else -> "draft" }

/**
 * For example, "urgent" maps to "rejected"; unlisted or null priorities give "draft".
 */
fun ticketPriorityKey(priority: String?): String = when (priority) { "urgent" -> "rejected"; "high" -> "pending"; "medium" -> "pending"; "normal" -> "submitted"; "low" -> "draft"; else -> "draft" }

/** Référentiel statuts de Ticket (FR) avec repli sur le mappage local. */
fun ticketStatusColors(status: String?): KrmStatus.Colors =
    KrmStatus.toneColors(KrmEnums.tone("ticket_status", status))
        ?: KrmStatus.colors(ticketStatusKey(status))

private fun parseTicketInstant(iso: String?): Instant? {
    if (iso.isNullOrBlank()) return null
    val s = iso.trim()
    // Parsing is tried in this order: with an offset, as a UTC instant, then as a local date-time
    // in the device zone. For the last form a space separator is first replaced by 'T'.
    return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
}

fun ticketFmtDateTime(iso: String?): String {
    // If the text cannot be parsed it is shown unchanged, and null gives an empty string.
    val i = parseTicketInstant(iso) ?: return iso ?: ""
    val z = i.atZone(ZoneId.systemDefault())
    // A timestamp on today's date in the device zone shows only the time.
    val pattern = if (z.toLocalDate() == java.time.LocalDate.now()) "HH:mm" else "d MMM yyyy HH:mm"
    return DateTimeFormatter.ofPattern(pattern, Locale.FRENCH).format(z)
}

/** Vrai si l'instant est strictement antérieur à maintenant (l'échéance est dépassée). */
fun ticketIsPast(iso: String?): Boolean {
    // Unparsable or missing input counts as not overdue.
    val i = parseTicketInstant(iso) ?: return false
    return i.isBefore(Instant.now())
}

/** Vrai si l'instant [a] est strictement postérieur à [b]. */
fun ticketIsAfter(a: String?, b: String?): Boolean {
    val ia = parseTicketInstant(a) ?: return false
    // If either side fails to parse, the result is false.
    val ib = parseTicketInstant(b) ?: return false
    return ia.isAfter(ib)
}

/** Formate une durée en heures, ex. « 1,5 h ». */
fun ticketHours(v: Any?): String? {
    val h = when (v) {
        is Number -> v.toDouble()
        is String -> v.replace(',', '.').toDoubleOrNull()
        else -> null
    } ?: return null
    // Whole values drop the fraction: "2,0" becomes 2.0, which gives "2 h". Other values use a
    // comma decimal: 1.5 gives "1,5 h".
    val s = if (h % 1.0 == 0.0) h.toLong().toString() else h.toString().replace('.', ',')
    return "$s h"
}

/** Détecte si une chaîne contient du HTML. */
fun ticketIsHtml(s: String?): Boolean = s != null && s.contains(Regex("<[a-zA-Z/][^>]*>"))

/** Version texte brut (tags retirés) pour les aperçus de liste. */
fun ticketPlainText(s: String?): String {
    val t = s?.trim() ?: ""
    // Text without tags is returned trimmed, without running the HTML parser.
    if (!ticketIsHtml(t)) return t
    return HtmlCompat.fromHtml(t, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
}

fun ticketFmtDate(iso: String?): String {
    // If parsing fails, the first ten characters of the raw text are shown.
    val i = parseTicketInstant(iso) ?: return iso?.take(10) ?: ""
    val z = i.atZone(ZoneId.systemDefault())
    return if (z.toLocalDate() == java.time.LocalDate.now())
        "Aujourd'hui " + DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH).format(z)
    else DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRENCH).format(z)
}
