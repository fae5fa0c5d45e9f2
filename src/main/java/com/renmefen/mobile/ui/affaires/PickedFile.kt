package com.renmefen.mobile.ui.affaires

/** Fichier choisi, gardé en mémoire avec son nom et son type MIME. */
class PickedFile(val name: String, val bytes: ByteArray, val mime: String)
