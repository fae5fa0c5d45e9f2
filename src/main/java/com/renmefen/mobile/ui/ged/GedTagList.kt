/*
 * Wraps a list of tags; items defaults to null, so callers must handle a missing list.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedTagList(val items: List<GedTag>? = null)
