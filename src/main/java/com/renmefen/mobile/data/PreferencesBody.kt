package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Corps des préférences utilisateur (toutes les clés optionnelles) : [tabs] = onglets,
 *  [homeCards] = cartes d'accueil, [messageCategories] = catégories de messages,
 *  [shortcuts] = raccourcis de l'accueil. */
@JsonClass(generateAdapter = false)
data class PreferencesBody(
    val tabs: List<String>? = null,
    @Json(name = "home_cards") val homeCards: List<HomeCardEntry>? = null,
    @Json(name = "message_categories") val messageCategories: List<String>? = null,
    val shortcuts: List<ShortcutRef>? = null,
)
