/*
 * Holds one marital-status choice, a value paired with its display label.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class PiMarital(val value: String? = null, val label: String? = null)
