/*
 * Search response wrapper; items stays null when the JSON omits it.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AUserHits(val items: List<AUserHit>? = null)
