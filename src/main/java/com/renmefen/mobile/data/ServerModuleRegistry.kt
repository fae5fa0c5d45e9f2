/*
 * Registry data as parsed from JSON, with every field nullable so absent keys stay null; each
 * lookup scans its list and returns the first entry whose id matches.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * Module manifest, mobile field set.
 */
@JsonClass(generateAdapter = false)
data class ServerModuleRegistry(
    val version: String? = null,
    val groups: List<ServerModuleGroup>? = null,
    val icons: List<ServerModuleIcon>? = null,
    val modules: List<ServerModuleEntry>? = null,
) {
    // A registry without a module list is treated as unavailable.
    val isValid: Boolean get() = modules != null

    /**
     * Drops entries with a null or blank id, so callers may treat `id` as non-null.
     */
    val validModules: List<ServerModuleEntry> get() = modules.orEmpty().filter { !it.id.isNullOrBlank() }

    /**
     * With duplicate ids, the earliest valid entry wins.
     */
    fun module(id: String): ServerModuleEntry? = validModules.firstOrNull { it.id == id }

    fun icon(id: String?): ServerModuleIcon? =
        if (id == null) null else icons.orEmpty().firstOrNull { it.id == id }

    fun group(id: String?): ServerModuleGroup? =
        if (id == null) null else groups.orEmpty().firstOrNull { it.id == id }
}
