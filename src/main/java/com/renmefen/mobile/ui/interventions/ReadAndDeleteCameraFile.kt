package com.renmefen.mobile.ui.interventions

import java.io.File

/** Lit les octets du cliché puis SUPPRIME le fichier caméra. Bloquant (File IO). */
internal fun readAndDeleteCameraFile(file: File): ByteArray {
    val bytes = file.readBytes()
    // Runs only after readBytes returns, so a failed read leaves the file in place.
    file.delete()
    return bytes
}
