/*
 * Wraps the list of users; users is non-null, unlike items in GedTagList and GedUsages.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedUsers(val users: List<GedUser>)
