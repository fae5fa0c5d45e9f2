/*
 * Turns a camera capture file into in-memory bytes.
 */
package com.renmefen.mobile.ui.tickets

import java.io.File

/** Lit le fichier capturé, le supprime et renvoie ses octets. */
internal suspend fun readCameraFile(file: File): ByteArray {
    val bytes = file.readBytes()
    // Reached only if reading succeeded.
    file.delete()
    return bytes
}
