/*
 * Moshi-mapped action: a name defaulting to empty and an optional label.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionActionDto(

    val name: String = "",

    val label: String? = null,
)
