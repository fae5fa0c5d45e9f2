package com.renmefen.mobile.ui.components

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a sensitive file through the app's authenticated API session. The bytes land in the app's
 * private cache directory and are handed to a viewer application with a read grant.
 */
class SensitiveFileOpener internal constructor(
    private val context: Context,
) {
    /**
     * The key of the file being fetched, or null when nothing is in flight. Callers can disable
     * their row on that so the user cannot stack requests.
     */
    var busy by mutableStateOf<String?>(null)
        internal set

    internal val opened = mutableListOf<File>()

    /**
     * Opens the file at [rawUrl] (the relative `fileUrl` the mobile API returns). Returns a human
     * error message, or null when the file reached a viewer or another fetch is already running.
     */
    suspend fun open(
        session: SessionStore.Session,
        key: String,
        rawUrl: String?,
        name: String?,
        mime: String?,
    ): String? {
        if (busy != null) return null
        val path = SensitiveFiles.apiPath(rawUrl) ?: return "Lien du fichier invalide."
        busy = key
        try {
            val bytes = ApiClient.getBytes(session, path, accept = "*/*")
            val file = withContext(Dispatchers.IO) {
                val dir = SensitiveFiles.dir(context)
                File(dir, SensitiveFiles.safeName(name, mime)).also { it.writeBytes(bytes) }
            }
            opened += file
            return if (SensitiveFiles.open(context, file, mime)) {
                null
            } else {
                // No viewer exists: do not leave the document behind on the device.
                file.delete()
                opened.remove(file)
                "Aucune application ne peut ouvrir ce fichier."
            }
        } catch (error: ApiException) {
            return if (error.code == "NOT_FOUND" || error.code == "HTTP_404") {
                "Ce fichier n'est plus disponible."
            } else {
                error.message
            }
        } catch (error: Exception) {
            return error.message ?: "Fichier indisponible pour le moment."
        } finally {
            busy = null
        }
    }

    /** Removes every file opened through this opener. */
    internal fun deleteAll() {
        opened.forEach { it.delete() }
        opened.clear()
    }
}
