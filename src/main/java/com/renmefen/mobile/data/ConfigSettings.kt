/*
 * Holds the optional hr and expense config sections, either null when absent.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfigSettings(
    val hr: ConfigHrSettings? = null,
    val expense: ConfigExpenseSettings? = null,
)
