/*
 * Models a mail account read from JSON, where only id is required and every other property is
 * nullable.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailAccount(
    val id: Long,
    val name: String? = null,
    val email: String? = null,
    val protocol: String? = null,
    val host: String? = null,
    @Json(name = "from_name") val fromName: String? = null,
    @Json(name = "is_active") val isActive: Boolean? = null,
    @Json(name = "is_default") val isDefault: Boolean? = null,
    @Json(name = "capture_type") val captureType: String? = null,
    @Json(name = "last_tested_at") val lastTestedAt: String? = null,
    @Json(name = "test_result") val testResult: String? = null,
    @Json(name = "last_run_at") val lastRunAt: String? = null,
)
