/*
 * Moshi-mapped reference holding a required uuid plus optional code and name.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoAffaireRef(val uuid: String, val code: String? = null, val name: String? = null)
