/*
 * Default tab, home-card and message-category lists; each stays null when its JSON key is absent.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Unlike AppLayout, homeCards here holds plain strings rather than HomeCardEntry objects.
 */
@JsonClass(generateAdapter = false)
data class AppLayoutDefaults(val tabs: List<String>? = null, @Json(name = "home_cards") val homeCards: List<String>? = null, @Json(name = "message_categories") val messageCategories: List<String>? = null)
