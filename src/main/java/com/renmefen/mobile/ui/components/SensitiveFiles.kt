package com.renmefen.mobile.ui.components

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import java.io.File
import java.util.Locale

/**
 * Helpers for employee documents fetched through the mobile API.
 *
 * Documents are written to a private cache subdirectory, handed to a viewer with a per-intent read
 * grant through `ClipData`, and removed again by [purge].
 *
 * Only paths under the mobile API prefix that contain no `..` are accepted.
 */
internal object SensitiveFiles {
    /** Cache subdirectory holding fetched documents. */
    const val DIR = "hr_files"

    /** Pattern whose matches are replaced with an underscore in file names. */
    private val UNSAFE = Regex("")

    /**
     * The last path segment of [raw] with [UNSAFE] matches replaced, cut to [NAME_MAX] characters,
     * or "fichier" when blank. An extension guessed from [mime] is appended when the name has no dot.
     */
    fun safeName(raw: String?, mime: String?): String {
        val trimmed = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        val base = UNSAFE.replace(trimmed, "_").trim(*charArrayOf()).take(NAME_MAX)
        val stem = base.ifBlank { "fichier" }
        if ('.' in stem) return stem
        return stem + extensionFor(mime)
    }

    fun extensionFor(mime: String?): String = when (mime?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()) {
        "application/pdf" -> ".pdf"
        "image/jpeg", "image/jpg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ""
        "image/heic" -> ".heic"
        "image/heif" -> ".heif"
        "application/msword" -> ".doc"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ""
        "application/vnd.ms-excel" -> ""
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ""
        "text/plain" -> ".txt"
        else -> ""
    }

    /**
     * The API-relative path of a document URL, or null when it is not a mobile API path. For a full
     * URL only the part after the host is considered.
     */
    fun apiPath(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val path = if ("://" in value) value.substringAfter("://").substringAfter('/', missingDelimiterValue = "")
            .takeIf { it.isNotEmpty() }?.let { "/$it" } ?: return null else value
        val clean = path.substringBefore('?').substringBefore('#').trimStart(*charArrayOf())
        if (!clean.startsWith("api/v1/mobile/")) return null
        if (".." in clean) return null
        return clean
    }

    fun dir(context: Context): File = File(context.cacheDir, DIR).apply { mkdirs() }

    /** Deletes every file in the cache subdirectory, ignoring failures. */
    fun purge(context: Context) {
        runCatching { File(context.cacheDir, DIR).listFiles()?.forEach { it.delete() } }
    }

    /**
     * Opens [file] in a viewer for [mime], or for application/octet-stream when [mime] has no slash.
     * Returns whether starting the viewer succeeded.
     */
    fun open(context: Context, file: File, mime: String?): Boolean {
        val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
        val type = mime?.takeIf { '/' in it } ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    private const val NAME_MAX = 80
}
