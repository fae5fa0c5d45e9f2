/*
 * Carries the create_global permission flag from JSON, which is null when absent.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionsCanDto(@Json(name = "create_global") val createGlobal: Boolean? = null)
