package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.KrmEnums

// Ticket priority and status are read at runtime from the CRM enums
// (plan_ticket_priority, plan_ticket_status); the static lists below are only
// fallbacks. Element types stay static.

val ELEMENT_TICKET_TYPES = listOf(
  "problem" to "Problème", "maintenance" to "Maintenance",
  "installation" to "Installation", "modification" to "Modification",
  "inspection" to "Inspection", "other" to "Autre",
)

/** Admin-defined ticket priorities (plan_ticket_priority, fallback static). */
val ELEMENT_TICKET_PRIORITIES get() = KrmEnums.options(
  "plan_ticket_priority",
  listOf("low" to "Basse", "normal" to "Normale", "high" to "Haute", "urgent" to "Urgente"),
)

/** Admin-defined ticket workflow statuses (plan_ticket_status, fallback static). */
val ELEMENT_TICKET_STATUSES get() = KrmEnums.options(
  "plan_ticket_status",
  listOf(
    "open" to "Ouvert", "in_progress" to "En cours", "waiting" to "En attente",
    "resolved" to "Résolu", "closed" to "Fermé", "cancelled" to "Annulé",
  ),
)

/** Ticket status value → label. A non-blank [itemLabel] wins; otherwise the enum label, falling back to the static list. */
fun elementTicketStatusLabel(status: String?, itemLabel: String? = null): String =
  itemLabel?.takeIf { it.isNotBlank() }
    ?: KrmEnums.labelOr("plan_ticket_status", status, ELEMENT_TICKET_STATUSES.firstOrNull { it.first == status }?.second, "")

// Map a ticket status onto the shared request status keyset; unknown values pass
// through unchanged and null becomes "".
fun elementTicketStatusKey(status: String?): String = when (status) {
  "open" -> "submitted"
  "in_progress" -> "in_progress"
  "waiting" -> "pending"
  "closed" -> "completed"
  "resolved" -> "completed"
  "cancelled" -> "cancelled"
  else -> status ?: ""
}

// These helpers let mutation handlers special-case a missing route or a
// permission denial (403).
internal fun Throwable.isMaintRouteMissing(): Boolean =
  this is ApiException && isRouteMissing
/**
 * Only an ApiException with status exactly 403 counts. Any other status, including 401, or any
 * other throwable returns false.
 */
internal fun Throwable.isMaintForbidden(): Boolean = this is ApiException && status == 403
/**
 * Defaults to null when no provider is above, so readers can tell a missing map from an empty one.
 * Being static, a new value recomposes everything under the provider, not only the readers.
 */
internal val LocalMaintCan = staticCompositionLocalOf<Map<String, Boolean>?> { null }
