/*
 * Carries one release's update metadata as decoded from JSON; every field is nullable and defaults
 * to null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The version name and code fields read snake_case JSON keys.
 */
@JsonClass(generateAdapter = false)
data class AppUpdateEntry(
  @Json(name = "version_name") val versionName: String? = null,
  @Json(name = "version_code") val versionCode: Int? = null,
  val url: String? = null,
  val notes: String? = null,
  val mandatory: Boolean? = null,
  val sha256: String? = null,
)
