package com.renmefen.mobile

/**
 * Single source of truth for the app's user-facing identity.
 */
object Brand {
    val NAME = "KRM"

    /** Custom URL scheme this app handles. */
    val URL_SCHEME = "krm"

    /** Authority for content:// file shares. */
    val FILE_AUTHORITY = "com.renmefen.mobile.fileprovider"

    /**
     * True for the app's own deep-link schemes, compared case-insensitively.
     */
    fun isAppScheme(scheme: String?): Boolean =
        scheme != null &&
            (scheme.equals("krm", ignoreCase = true) || scheme.equals(URL_SCHEME, ignoreCase = true))
}
