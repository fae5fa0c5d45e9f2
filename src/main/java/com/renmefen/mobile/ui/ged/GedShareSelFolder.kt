/*
 * Requires a Long id; name is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareSelFolder(val id: Long, val name: String? = null)
