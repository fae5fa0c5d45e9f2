/*
 * Carries an affaire manager's id, name and email, all nullable.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireManager(val id: Long?, val name: String?, val email: String?)
