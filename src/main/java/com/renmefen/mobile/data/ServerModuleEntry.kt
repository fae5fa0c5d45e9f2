/*
 * Models one module entry decoded from server JSON by Moshi. Every field is nullable with a null
 * default, and two derived getters decide whether it shows on mobile and what it is called there.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ServerModuleEntry(
    val id: String? = null,
    val label: String? = null,
    @Json(name = "short_label") val shortLabel: String? = null,
    val order: Int? = null,
    val group: String? = null,
    val icon: String? = null,
    val locked: Boolean? = null,
    val module: String? = null,
    @Json(name = "api_gate") val apiGate: String? = null,
    val entry: ServerModuleEntryPoint? = null,
    val surfaces: ServerModuleSurfaces? = null
) {
    /**
     * A null surfaces or a null mobile flag counts as false.
     */
    val onMobile: Boolean get() = surfaces?.mobile == true
    /**
     * A blank shortLabel falls back to label: shortLabel " " with label "Files" gives "Files", and
     * if both are blank or null the result is null.
     */
    val mobileLabel: String? get() = shortLabel?.takeIf { it.isNotBlank() } ?: label?.takeIf { it.isNotBlank() }
}
