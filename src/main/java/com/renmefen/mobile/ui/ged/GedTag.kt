/*
 * Holds one tag decoded by Moshi; name is required, while id and color may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedTag(val id: Long?, val name: String, val color: String?)
