/*
 * Holds four nullable flags for create, status, comment and assign; each defaults to null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementTicketCanDto(
    val create: Boolean? = null,
    val status: Boolean? = null,
    val comment: Boolean? = null,
    val assign: Boolean? = null,
)
