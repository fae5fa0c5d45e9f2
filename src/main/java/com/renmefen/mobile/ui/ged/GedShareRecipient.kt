package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** Destinataire d'un partage : adresse e-mail et nom facultatif. */
@JsonClass(generateAdapter = false)
data class GedShareRecipient(val email: String, val name: String? = null)
