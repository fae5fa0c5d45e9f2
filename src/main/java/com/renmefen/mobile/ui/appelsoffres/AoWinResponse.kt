/*
 * Response body whose affaire field is null when the JSON omits it.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoWinResponse(val affaire: AoAffaireRef? = null)
