/*
 * Describes one voice option by locale, quality, latency, network need and install state.
 */
package com.renmefen.mobile.ui.shell

data class JulesVoiceCandidate(
    val name: String,
    val language: String,
    val country: String,
    val quality: Int,
    val latency: Int,
    val networkRequired: Boolean,
    val installed: Boolean
)
