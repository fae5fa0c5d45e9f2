/*
 * Top level of the update manifest JSON; its optional android key holds the entry.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AppUpdateManifest(
  val android: AppUpdateEntry? = null,
)
