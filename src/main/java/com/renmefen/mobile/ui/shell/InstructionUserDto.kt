/*
 * Holds a user id and name parsed from JSON, both optional.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionUserDto(val id: Long? = null, val name: String? = null)
