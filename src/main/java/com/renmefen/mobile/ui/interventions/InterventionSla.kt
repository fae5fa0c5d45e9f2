package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.JsonClass

/** La politique SLA rattachée à une intervention (`sla_policy`). */
@JsonClass(generateAdapter = false)
data class InterventionSlaRef(
    val id: Long? = null,
    val name: String? = null,
)

/** Une politique SLA proposée par `interventions/sla-policies`. */
@JsonClass(generateAdapter = false)
data class InterventionSlaPolicyDto(
    val id: Long? = null,
    val name: String? = null,
)
