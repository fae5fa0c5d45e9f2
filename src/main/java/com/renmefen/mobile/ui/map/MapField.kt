/*
 * One icon, label and value row; each may be null.
 */
package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class MapField(val icon: String? = null, val label: String? = null, val value: String? = null)
