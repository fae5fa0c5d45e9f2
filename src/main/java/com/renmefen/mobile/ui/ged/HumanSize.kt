/*
 * Formats a byte count with 1024-based steps into o, Ko, Mo or Go, using a French decimal comma.
 */
package com.renmefen.mobile.ui.ged

import java.util.Locale

/** Taille lisible (octets → o/Ko/Mo/Go, virgule française), ex. 1 258 291 octets → "1,2 Mo". */
fun humanSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes o"
    // Kilobytes show no decimals, so 2048 bytes gives "2 Ko".
    bytes < 1024L * 1024 -> String.format(Locale.FRANCE, "%.0f Ko", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.FRANCE, "%.1f Mo", bytes / (1024.0 * 1024))
    else -> String.format(Locale.FRANCE, "%.1f Go", bytes / (1024.0 * 1024 * 1024))
}
