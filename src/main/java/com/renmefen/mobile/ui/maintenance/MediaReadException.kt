package com.renmefen.mobile.ui.maintenance

/** Lecture d’un fichier média impossible. */
internal class MediaReadException : Exception("Lecture du fichier impossible")
