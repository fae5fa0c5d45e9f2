/*
 * One search hit: a required numeric id plus optional uuid, label and sub.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LinkableHit(
    val id: Long,
    val uuid: String? = null,
    val label: String? = null,
    val sub: String? = null,
)
