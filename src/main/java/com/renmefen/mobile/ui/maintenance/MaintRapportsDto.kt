/*
 * Holds parsed maintenance report rows; a missing items key leaves null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintRapportsDto(val items: List<MaintRapportDto>? = null)
