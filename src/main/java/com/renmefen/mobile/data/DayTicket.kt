/*
 * One decoded ticket; all six fields default to null when their keys are absent.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DayTicket(
    val id: Long? = null,
    val uuid: String? = null,
    val number: String? = null,
    val subject: String? = null,
    val status: String? = null,
    val priority: String? = null,
)
