/*
 * JSON body carrying the new name under the key original_filename.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedRenameBody(@Json(name = "original_filename") val originalFilename: String)
