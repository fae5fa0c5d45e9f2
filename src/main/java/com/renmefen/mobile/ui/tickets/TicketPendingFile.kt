package com.renmefen.mobile.ui.tickets

/** Pièce jointe en attente d'envoi (données binaires en mémoire). */
data class TicketPendingFile(val name: String, val mime: String, val bytes: ByteArray) {
    val isImage: Boolean get() = mime.startsWith("image/")
    /**
     * Integer division truncates: 1500 bytes give 1, and anything under 1024 gives 0.
     */
    val sizeKb: Int get() = bytes.size / 1024
}
