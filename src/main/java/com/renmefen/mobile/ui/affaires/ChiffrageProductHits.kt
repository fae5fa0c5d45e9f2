/*
 * Wraps a list of product hits; the list itself may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageProductHits(val items: List<ChiffrageProductHit>? = null)
