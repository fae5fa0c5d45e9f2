package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Enveloppe d'erreur simple : {success, error}. */
@JsonClass(generateAdapter = false)
data class PlainErrorEnvelope(val success: Boolean?, val error: String?)
