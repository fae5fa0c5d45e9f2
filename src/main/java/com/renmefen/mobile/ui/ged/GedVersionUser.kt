/*
 * Names who uploaded a version; both the id and the name may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedVersionUser(val id: Long? = null, val name: String? = null)
