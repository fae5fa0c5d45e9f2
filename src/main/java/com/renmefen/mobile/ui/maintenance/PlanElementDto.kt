package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

// Marcador / emplazamiento de un elemento sobre un plano.

@JsonClass(generateAdapter = false)
data class PlanElementDto(
    val id: Long?,
    val uuid: String?,
    val name: String?,
    val library: String?,
    val layer: String?,
    @FlexibleDouble val x: Double? = null,
    @FlexibleDouble val y: Double? = null
)
