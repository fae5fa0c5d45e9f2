package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** Liste de liens de partage `{items:[…]}`. */
@JsonClass(generateAdapter = false)
data class GedShareLinks(val items: List<GedShareLink>)
