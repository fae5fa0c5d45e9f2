/*
 * Holds one usage entry; type, label and icon are all optional and default to null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedUsage(val type: String? = null, val label: String? = null, val icon: String? = null)
