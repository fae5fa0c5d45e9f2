/*
 * Owner reference in which uuid, code and name are all nullable and default to null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageOwner(val uuid: String? = null, val code: String? = null, val name: String? = null)
