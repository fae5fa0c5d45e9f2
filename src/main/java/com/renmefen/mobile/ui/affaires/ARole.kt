/*
 * Role entry with a non-null key and an optional label.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ARole(val key: String, val label: String? = null)
