/*
 * One action a dry-run sample would take, with an optional label, detail and problem.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DryRunWouldDto(
    val action: String? = null,
    val label: String? = null,
    val detail: String? = null,
    val problem: String? = null,
)
