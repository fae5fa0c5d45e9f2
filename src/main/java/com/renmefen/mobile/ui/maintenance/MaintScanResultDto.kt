/*
 * Holds a scan lookup result; its can map feeds MaintRights, where an absent key falls back
 * locally.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintScanResultDto(
    val element: MaintElementRowDto? = null,
    val contracts: List<MaintContractRefDto>? = null,
    val can: Map<String, Boolean?>? = null,
)
