/*
 * Holds one user with a required numeric id; name and email may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedUser(val id: Long, val name: String?, val email: String?)
