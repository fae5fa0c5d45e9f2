/*
 * Models an email account decoded by Moshi, with a computed display text that never comes out
 * empty.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocEmailAccount(
    val id: Long,
    val label: String?,
    val email: String?,
) {
    /**
     * Prefers a non-blank label, then a non-blank email, else "Compte #id"; e.g. label " ", email
     * null, id 7 gives "Compte #7".
     */
    val display: String
        get() = listOfNotNull(label?.takeIf { it.isNotBlank() }, email?.takeIf { it.isNotBlank() })
            .firstOrNull() ?: "Compte #$id"
}
