/*
 * Wraps a list of usage entries; items defaults to null, so check it before iterating.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedUsages(val items: List<GedUsage>? = null)
