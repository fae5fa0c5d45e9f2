/*
 * Requires a uuid; name and size are nullable, defaulting to null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareSelFile(val uuid: String, val name: String? = null, val size: Long? = null)
