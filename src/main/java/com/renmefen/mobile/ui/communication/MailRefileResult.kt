/*
 * Holds a mail refile response with a uuid, folder and report, each null when absent.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailRefileResult(
    val uuid: String? = null,
    val folder: String? = null,
    val report: String? = null,
)
