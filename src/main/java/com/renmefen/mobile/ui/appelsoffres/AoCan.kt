/*
 * Moshi model of per-action permission flags, such as create, update, win, lose, obligations and
 * member changes; snake_case JSON keys map to camelCase properties.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Each flag defaults to null, so an absent key stays null rather than false.
 */
@JsonClass(generateAdapter = false)
data class AoCan(
    val create: Boolean? = null,
    val update: Boolean? = null,
    val status: Boolean? = null,
    val win: Boolean? = null,
    val lose: Boolean? = null,
    val obligations: Boolean? = null,
    @Json(name = "obligations_create") val obligationsCreate: Boolean? = null,
    @Json(name = "obligations_validate") val obligationsValidate: Boolean? = null,
    @Json(name = "obligations_delete") val obligationsDelete: Boolean? = null,
    @Json(name = "members_add") val membersAdd: Boolean? = null,
    @Json(name = "members_update") val membersUpdate: Boolean? = null,
    @Json(name = "members_remove") val membersRemove: Boolean? = null,
)
