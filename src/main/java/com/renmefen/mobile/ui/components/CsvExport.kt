package com.renmefen.mobile.ui.components

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Charsets

/**
 * Export CSV universel mobile.
 * Excel FR : BOM UTF‑8 + séparateur point‑virgule, dates dd/MM/yyyy, montants nombres
 * virgule décimale (jamais de symbole dans un champ monétaire), cellules
 * échappées (RFC4180). Partage via FileProvider.
 */
object CsvExport {
    /**
     * Day-first pattern for French Excel; the stamp format below keeps file names sortable and
     * free of separators.
     */
    private val frDate = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val stampFmt = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")

    /** Nombre maximal de pages parcourues par [allPages]. */
    const val MAX_PAGES = 40

    /** Date ISO YYYY-MM-DD → DD/MM/YYYY (vide si absente, brute si illisible). */
    fun date(iso: String?): String {
        if (iso == null) return ""
        // Keeps only the date part of an ISO timestamp such as YYYY-MM-DDThh:mm:ss.
        val d = iso.take(10)
        // Unparseable input comes back as its first 10 characters, not the full string.
        return runCatching { LocalDate.parse(d).format(frDate) }.getOrDefault(d)
    }

    /** Montant : nombre 2 décimales virgule, jamais symbole ni espace. */
    fun money(v: Double?): String = if (v != null) "%.2f".format(Locale.FRANCE, v) else ""

    /** BOM UTF‑8 + `;` + lignes CRLF + cellules échappées. */
    fun build(headers: List<String>, rows: List<List<String>>): String = buildString {
        // The BOM lets Excel detect UTF-8 instead of reading accents in the local code page.
        append('\uFEFF')
        (listOf(headers) + rows).forEach { row ->
            append(row.joinToString(";") { cell(it) })
            append("\r\n")
        }
    }

    private fun cell(value: String?): String {
        val s = value ?: ""
        // Commas need no quoting because the separator is `;`. A line break inside a cell must be
        // quoted or it would split the row.
        val needsQuote = s.any { it == ';' || it == '"' || it == '\n' || it == '\r' }
        // Inner quotes are doubled: a"b becomes "a""b".
        return if (!needsQuote) s else "\"" + s.replace("\"", "\"\"") + "\""
    }

    /** Parcourt au plus MAX_PAGES pages, jusqu'à la dernière ou une page vide. */
    suspend fun <T> allPages(fetch: suspend (page: Int) -> Pair<List<T>, Boolean>): List<T> {
        val out = mutableListOf<T>()
        var page = 1
        while (page <= MAX_PAGES) {
            val (items, hasNext) = fetch(page)
            out += items
            // The empty-page test stops a server that keeps reporting a next page. Past MAX_PAGES
            // the result is cut silently.
            if (!hasNext || items.isEmpty()) break
            page++
        }
        return out
    }

    /** Écrit le CSV en cache puis ouvre le partage système (où l’utilisateur enregistre). */
    fun share(context: Context, baseName: String, content: String) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Stamped to the minute, so two exports with the same base name in one minute overwrite
        // each other.
        val file = File(dir, "$baseName-${LocalDateTime.now().format(stampFmt)}.csv")
        file.writeText(content, Charsets.UTF_8)

        // Throws IllegalArgumentException if the exports directory is not covered by the provider
        // for this authority.
        val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // Setting clipData lets the read grant reach the target picked in the chooser.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Exporter ${file.name}"))
    }
}

/** Bouton « Exporter CSV » avec état d’attente. */
@Composable
fun KrmExportButton(busy: Boolean, onClick: () -> Unit) {
    // Disabled while busy so a second tap cannot start a parallel export.
    IconButton(onClick = onClick, enabled = !busy) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = krmPrimary,
            )
        } else {
            Icon(Icons.Filled.FileDownload, contentDescription = "Exporter (CSV)", tint = krmPrimary)
        }
    }
}
