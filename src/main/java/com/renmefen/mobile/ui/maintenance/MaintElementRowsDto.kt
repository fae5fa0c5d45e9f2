/*
 * Wraps an optional list of element rows decoded by Moshi.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
internal data class MaintElementRowsDto(val items: List<MaintElementRowDto>? = null)
