package com.renmefen.mobile.ui.maintenance

/** Lecture d’un fichier média impossible. */
private class MediaReadException : Exception("Lecture du fichier impossible")
