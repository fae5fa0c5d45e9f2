/*
 * Moshi model of an intervention attachment that can turn itself into a GedFile for display; the
 * one image check on type drives the GedFile's MIME type, kind and image flag.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * asGedFile builds a new GedFile on each read; its extension is the text after the last dot, so
 * "scan.pdf" gives "pdf" and "scan" gives an empty string.
 */
@JsonClass(generateAdapter = false)
data class InterventionAttachmentDto(
    val id: Long,
    val name: String?,
    val type: String?,
    val description: String?,
    @Json(name = "inline_url") val inlineUrl: String?,
    @Json(name = "download_url") val downloadUrl: String?,
) {
    /**
     * True only for the exact string "photo"; a null or any other type gives false, so the GedFile
     * gets a null MIME type and kind "other".
     */
    val isImage: Boolean get() = type == "photo"

    /** Pyès jwenn nan kalte an [GedFile] pou afichaj. */
    val asGedFile: GedFile
        get() = GedFile(
            id,
            "intervention-attachment-$id",
            name,
            name,
            name?.substringAfterLast('.', ""),
            if (isImage) "image/jpeg" else null,
            if (isImage) "image" else "other",
            null,
            null,
            null,
            description,
            isImage,
            inlineUrl,
            downloadUrl,
            null,
            null,
            null,
            null,
            null,
            null,
        )
}
