package com.renmefen.mobile.ui.components

/** Fichier choisi et préparé par [rememberFilePicker] : nom livré, type MIME et octets. */
class PickedFile(val name: String, val mime: String, val bytes: ByteArray) {
    /** Taille en octets. */
    val size: Int get() = bytes.size
}
