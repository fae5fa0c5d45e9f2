package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.CanRule

// Pure helpers for the customer detail bar. Each helper falls back to sensible output for an
// unknown value.

// Create-affordance gate for a tab: the gate must hold and the tab's "create" entry must resolve
// (via CanRule, with the given fallback).
fun customerTabCreate(
    tabCan: Map<String, Boolean>?,
    gate: Boolean,
    fallback: Boolean,
): Boolean = gate && CanRule.resolve(tabCan, "create", fallback)

// Customer lifecycle status → status key; unknown values pass through raw.
fun customerStatusKey(status: String?): String = when (status) {
    "active" -> "active"
    "prospect" -> "submitted"
    "blocked" -> "rejected"
    "inactive" -> "inactive"
    else -> status ?: ""
}

// Customer type label. Null when no type is set.
fun customerTypeLabel(type: String?): String? {
    // Null and empty both yield null, so callers show no type label rather than a blank one. Past
    // this guard the type is non-empty, so the capitalizing fallback never returns an empty label:
    // an unknown "association" with no enum label renders as "Association".
    if (type.isNullOrEmpty()) return null
    // Enum label first, then a French hardcode, then a capitalized rendering.
    return KrmEnums.label("customer_type", type) ?: when (type) {
        "individual" -> "Particulier"
        "company" -> "Entreprise"
        "public" -> "Collectivité"
        else -> type.replaceFirstChar { it.uppercase() }
    }
}

// Order/invoice status → status key; unknown values pass through raw.
fun docStatusKey(status: String?): String = when (status) {
    "paid" -> "completed"
    "pending" -> "pending"
    "partial" -> "pending"
    "accepted" -> "approved"
    "declined" -> "rejected"
    else -> status ?: ""
}

// Request/ticket status → status key; unknown values pass through raw.
fun ticketStatusKey(status: String?): String = when (status) {
    "new" -> "submitted"
    "open" -> "in_progress"
    "pending" -> "pending"
    "on_hold" -> "pending"
    "resolved" -> "completed"
    "closed" -> "inactive"
    else -> status ?: ""
}
