package com.renmefen.mobile.ui.messaging

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Date ISO en temps relatif court (« à l'instant », « il y a 5 min », « hier »…), puis la date
 * au-delà d'une semaine. Chaîne vide si la date est absente ou illisible.
 */
fun relativeTime(iso: String?): String {
    val t = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return ""
    val d = Duration.between(t, OffsetDateTime.now())
    return when {
        d.toMinutes() < 1 -> "à l'instant"
        d.toMinutes() < 60 -> "il y a ${d.toMinutes()} min"
        d.toHours() < 24 -> "il y a ${d.toHours()} h"
        d.toDays() < 2 -> "hier"
        d.toDays() < 7 -> "il y a ${d.toDays()} j"
        else -> t.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }
}

/** Initiales d'un nom (deux lettres au plus), « ? » sans nom. */
fun String?.initials(): String =
    this?.split(' ').orEmpty().filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
