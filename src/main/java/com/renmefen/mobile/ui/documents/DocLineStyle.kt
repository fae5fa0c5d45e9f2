/*
 * Moshi model for a line's text style; a null field means the value was not set.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocLineStyle(val bold: Boolean? = null, val italic: Boolean? = null, val underline: Boolean? = null, val align: String? = null, val color: String? = null)
