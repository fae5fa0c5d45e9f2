/*
 * Groups instruction items under a module key; absent JSON keys leave module empty and label and
 * items null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionModuleGroupDto(
    val module: String = "",
    val label: String? = null,
    val items: List<InstructionDto>? = null,
)
