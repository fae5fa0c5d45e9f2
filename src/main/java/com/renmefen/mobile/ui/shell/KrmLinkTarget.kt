package com.renmefen.mobile.ui.shell

/**
 * What a link resolves to once [KrmLinkResolver.resolve] has looked at it.
 */
sealed class KrmLinkTarget {
    /** Handled by a native destination; carries its route. */
    data class Native(val route: String) : KrmLinkTarget()

    /** URL of the connected instance, to be opened inside the app. */
    data class InApp(val url: String) : KrmLinkTarget()

    /** An `http(s)` URL with a host that does not belong to the connected instance. */
    data class External(val url: String) : KrmLinkTarget()

    /** The link could not be resolved, or its target module is hidden. */
    data object Rejected : KrmLinkTarget()
}
