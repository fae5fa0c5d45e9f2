/*
 * Pairs spoken text with an optional confidence and a required startedAt value.
 */
package com.renmefen.mobile.ui.shell

data class JulesUtterance(
    val text: String,
    val confidence: Float? = null,
    val startedAt: Long
)
