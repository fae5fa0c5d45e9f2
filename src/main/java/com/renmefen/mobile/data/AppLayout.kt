package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Layout config the app adapts to. Every field is optional and defaults to null. */
@JsonClass(generateAdapter = false)
data class AppLayout(
    /** Tab module selection for this user. */
    val tabs: List<String>? = null,
    @Json(name = "home_cards") val homeCards: List<HomeCardEntry>? = null,
    @Json(name = "max_tabs") val maxTabs: Int? = null,
    @Json(name = "is_custom") val isCustom: Boolean? = null,
    @Json(name = "user_customizable") val userCustomizable: Boolean? = null,
    val defaults: AppLayoutDefaults? = null,
    val profile: String? = null,
    @Json(name = "available_modules") val availableModules: List<LayoutModule>? = null,
    @Json(name = "available_cards") val availableCards: List<LayoutCard>? = null,
    @Json(name = "message_categories") val messageCategories: List<String>? = null,
    @Json(name = "available_message_categories") val availableMessageCategories: List<LayoutMessageCategory>? = null,
    @Json(name = "allowed_modules") val allowedModules: List<String>? = null,
    val shortcuts: List<AppShortcut>? = null,
    val pinned: Boolean? = null,
)
