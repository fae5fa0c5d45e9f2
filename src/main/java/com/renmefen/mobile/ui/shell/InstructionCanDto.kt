/*
 * Per-action permission flags, each null when the JSON omits it, which keeps it distinct from
 * false.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionCanDto(
    val update: Boolean? = null,

    val suspend: Boolean? = null,

    val archive: Boolean? = null,

    val resume: Boolean? = null,

    val backfill: Boolean? = null,
)
