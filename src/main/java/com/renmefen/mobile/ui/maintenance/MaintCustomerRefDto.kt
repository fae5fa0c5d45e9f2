package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

/**
 * Le client du contrat (uuid + nom).
 */
@JsonClass(generateAdapter = false)
data class MaintCustomerRefDto(
    val uuid: String? = null,
    val name: String? = null,
)
