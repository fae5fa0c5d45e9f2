/*
 * Moshi model of a category, shown by name or by id.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsMoCategory(val id: Long, val name: String?) {
    /**
     * A null or blank name gives "Catégorie #7" for id 7.
     */
    val display: String get() = name?.takeIf { it.isNotBlank() } ?: "Catégorie #$id"
}
