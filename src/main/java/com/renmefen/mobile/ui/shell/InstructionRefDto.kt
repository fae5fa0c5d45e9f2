/*
 * Holds an optional uuid and title that reference an instruction.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/**
 * Moshi codegen generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class InstructionRefDto(
    val uuid: String? = null,
    val title: String? = null,
)
