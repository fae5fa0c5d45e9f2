/*
 * One document listed in a grouped send reply; every field may be absent.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocGroupSentItem(
    val uuid: String? = null,
    val number: String? = null,
    val status: String? = null,
)
