/*
 * Optional name, email and function of a signature recipient, read from JSON keys of the same
 * names.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PassageSignatureRecipientDto(
    val name: String? = null,
    val email: String? = null,
    val function: String? = null,
)
