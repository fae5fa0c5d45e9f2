/*
 * Holds an expense's reference to an affaire, read by Moshi without a generated adapter.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExpenseAffaireRef(
    val id: Long? = null,
    val uuid: String? = null,
    val reference: String? = null,
    val name: String? = null,
) {
    /**
     * Joins the non-blank reference and name with a dash. With neither, it shows "Affaire #12", or
     * "Affaire #" when id is null.
     */
    val label: String
        get() = listOfNotNull(
            reference?.takeIf { it.isNotBlank() },
            name?.takeIf { it.isNotBlank() },
        ).joinToString(" — ").ifBlank { "Affaire #${id ?: ""}" }
}
