package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Action d'ouverture : `url` et `label` optionnels. */
@JsonClass(generateAdapter = false)
data class JulesOpenDto(val url: String? = null, val label: String? = null)
