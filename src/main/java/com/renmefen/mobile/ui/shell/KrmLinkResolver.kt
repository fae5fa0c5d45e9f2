package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.Brand
import java.net.URI

/**
 * Single decision point that turns a link string into a [KrmLinkTarget]
 * (native route, in-app web, external browser, or rejected).
 *
 * Resolution order:
 *  1. A backend-provided `screen`/`params` pair that [KrmScreenKeys] maps to a visible native route.
 *  2. `krm://` / brand-scheme links, mapped through [deepLinkRouteOf]; anything unmapped or hidden is
 *     rejected.
 *  3. URLs of the connected instance: `/admin/...` paths are matched against [KrmServedScreens] and
 *     resolved through their screen key, otherwise [KrmNativeRoutes.forInstanceUrl] maps the URL
 *     shape. Without a visible native route the URL opens in-app.
 *  4. Any other `http(s)` URL with a host is external; everything else is rejected.
 */
object KrmLinkResolver {

    /**
     * @param raw the link target as received (may be null/blank).
     * @param bases the connected instance's base URLs.
     * @param moduleVisible whether navigating to a module is allowed on this device; routes whose
     *   module id fails this gate are never returned as [KrmLinkTarget.Native].
     * @param screen optional backend screen key, resolved together with [params] via [KrmScreenKeys].
     * @param params optional backend-provided parameters for [screen].
     * @param servedScreens screen entries that `/admin/...` instance paths are matched against.
     */
    fun resolve(
        raw: String?,
        bases: List<String>,
        moduleVisible: (String) -> Boolean,
        screen: String? = null,
        params: Map<String, String> = emptyMap(),
        servedScreens: List<JulesScreenEntryDto> = KrmServedScreens.entries,
    ): KrmLinkTarget {
        // An explicit backend screen key wins when it identifies a visible native route;
        // otherwise the raw link decides.
        KrmScreenKeys.route(screen, params)?.let { backendRoute ->
            if (moduleVisibleFor(backendRoute, moduleVisible)) return KrmLinkTarget.Native(backendRoute)
        }

        val trimmed = raw?.trim()
        // Null, empty and whitespace-only links are rejected before any scheme or host checks.
        if (trimmed.isNullOrEmpty()) return KrmLinkTarget.Rejected
        val lowered = trimmed.lowercase()
        val isKrmScheme = lowered.startsWith("krm://") || lowered.startsWith("${Brand.URL_SCHEME}://")

        if (isKrmScheme) {
            // An unparsable brand-scheme link is rejected here and never reaches the instance or
            // external checks.
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return KrmLinkTarget.Rejected
            val query = KrmNativeRoutes.queryOf(uri)
            val route = deepLinkRouteOf(uri.scheme, uri.host, KrmNativeRoutes.pathSegmentsOf(uri)) { query[it] }
                ?: return KrmLinkTarget.Rejected
            // A brand-scheme link whose module is hidden is rejected outright, while a hidden
            // instance URL still opens in-app.
            return if (moduleVisibleFor(route, moduleVisible)) {
                KrmLinkTarget.Native(route)
            } else {
                KrmLinkTarget.Rejected
            }
        }

        val instanceUri = KrmNativeRoutes.resolveInstanceUrl(trimmed, bases)
        if (instanceUri != null) {
            val dynamicAdminRoute = KrmNativeRoutes.pathSegmentsOf(instanceUri)
                .takeIf { it.firstOrNull() == "admin" }?.let {
                    KrmServedScreens.match(
                        it.drop(1),
                        KrmNativeRoutes.queryOf(instanceUri),
                        servedScreens,
                    )
                }
            // A matched `/admin/...` screen resolves through its screen key first; otherwise the
            // URL shape mapping decides.
            val route = dynamicAdminRoute
                ?.let { KrmScreenKeys.route(it.component1(), it.component2()) }
                ?: KrmNativeRoutes.forInstanceUrl(instanceUri)
            // Without a visible native route the instance URL is still opened in-app.
            return if (route != null && moduleVisibleFor(route, moduleVisible)) {
                KrmLinkTarget.Native(route)
            } else {
                // The resolved instance URI is passed on, not the trimmed input.
                KrmLinkTarget.InApp(instanceUri.toString())
            }
        }

        externalOrNull(trimmed)?.let { return KrmLinkTarget.External(it) }
        return KrmLinkTarget.Rejected
    }

    /** A route is visible unless it belongs to a module that [moduleVisible] hides. */
    private fun moduleVisibleFor(route: String, moduleVisible: (String) -> Boolean): Boolean {
        val moduleId = KrmNativeRoutes.moduleIdForRoute(route)
        // Routes with no module id are always visible.
        return moduleId == null || moduleVisible(moduleId)
    }

    // http/https with a host, at most 2048 characters and without control characters, spaces or
    // backslashes → returned unchanged; everything else (`javascript:`, `file:`, custom schemes,
    // malformed input) yields null.
    fun externalOrNull(t: String): String? {
        // Inputs longer than 2048 characters, or containing control characters, spaces or
        // backslashes, return null before any URI parsing; a 2049-character URL is refused.
        if (t.length > 2048 || t.any { it.isISOControl() || it == ' ' || it == '\\' }) return null
        // The original string is returned, not the parsed URI's form, so an accepted link passes
        // on unchanged.
        return runCatching {
            URI(t)
        }.getOrNull()?.takeIf { uri ->
            when (uri.scheme?.lowercase()) {
                "http", "https" -> !uri.host.isNullOrBlank()
                else -> false
            }
        }?.let { t }
    }
}
