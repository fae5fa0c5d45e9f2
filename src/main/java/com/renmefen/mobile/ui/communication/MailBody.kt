package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Render data of a mail: `html` and `css` for the formatted view, `text` as the
 * plain-text alternative, plus flags about remote images and truncation.
 * All fields are optional.
 */
@JsonClass(generateAdapter = false)
data class MailBody(
    val uuid: String? = null,
    val html: String? = null,
    val css: String? = null,
    val text: String? = null,
    @Json(name = "remote_images") val remoteImages: Boolean? = null,
    @Json(name = "remote_images_removed") val remoteImagesRemoved: Int? = null,
    @Json(name = "images_shown") val imagesShown: Boolean? = null,
    val truncated: Boolean? = null,
)
