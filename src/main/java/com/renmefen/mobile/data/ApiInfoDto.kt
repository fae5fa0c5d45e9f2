package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * No generated adapter is used, so KotlinJsonAdapterFactory in ApiFactory reads it by reflection.
 */
@JsonClass(generateAdapter = false)
data class ApiInfoDto(
    val version: Int?,
    /** Capacités annoncées par le serveur : l'app n'en teste que la présence. */
    val capabilities: List<String>?,
) {
    /**
     * A null list means no capability, and matching is exact and case-sensitive.
     */
    fun has(capability: String): Boolean = capabilities?.contains(capability) == true
}
