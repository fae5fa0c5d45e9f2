package com.renmefen.mobile.ui.hr

/** Libellé FR d'un statut salarié. */
fun employeeStatusLabel(status: String?): String? = when (status) {
    // Null and empty give no label; unknown codes fall through, e.g. "sick_leave" becomes "Sick
    // leave".
    null, "" -> null
    "active" -> "Actif"
    "inactive" -> "Inactif"
    "terminated" -> "Sorti"
    "on_leave" -> "En congé"
    else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Clé de couleur (badge) d'un statut salarié. */
fun employeeStatusKey(status: String?): String = when (status) {
    "active" -> "active"
    "inactive" -> "inactive"
    "terminated" -> "terminated"
    "on_leave" -> "pending"
    // Null yields an empty key; unknown statuses pass through unchanged.
    null -> ""
    else -> status
}

/** Clé de couleur (badge) d'un statut de congé. */
fun leaveStatusKey(status: String?): String = when (status) {
    "approved" -> "approved"
    "pending" -> "pending"
    "rejected" -> "rejected"
    "cancelled" -> "cancelled"
    // Null yields an empty key; unknown statuses pass through unchanged.
    null -> ""
    else -> status
}
