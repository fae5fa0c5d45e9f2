/*
 * Maps nav routes and record module names to module ids, builds native routes for records, and
 * checks instance URLs against a list of base URLs before turning them into native routes. A URL
 * from resolveInstanceUrl can go to forInstanceUrl, which decodes its query and path segments and
 * passes them, with scheme and host, to deepLinkRouteOf. The object holds no state, so the calls
 * need no set order.
 */
package com.renmefen.mobile.ui.shell

import java.net.URI
import java.net.URLDecoder

object KrmNativeRoutes {

    /** Module id for a nav route, taken from its first path segment. */
    fun moduleIdForRoute(route: String): String? = when (route.substringBefore('/')) {
        "interventions" -> "interventions"
        "appels_offres" -> "appels_offres"
        "messaging" -> "messaging"
        "tickets" -> "tickets"
        "projects" -> "projects"
        "maintenance" -> "maintenance"
        "affaires" -> "affaires"
        "documents" -> "documents"
        "ged" -> ""
        "fleet" -> "fleet"
        "map" -> "map"
        "timesheets" -> "timesheets"
        "communication", "mail" -> "communication"
        "customers" -> "customers"
        "accounting" -> "accounting"
        "stock" -> "stock"
        "employees" -> "employees"
        "expenses" -> "expenses"
        "agenda" -> "agenda"
        else -> null
    }

    /** Normalised module id for a record's module name, aliases included. */
    fun moduleIdForRecord(module: String?): String? = when (module) {
        "documents" -> "documents"
        "customers" -> "customers"
        "tickets" -> "tickets"
        "interventions" -> "interventions"
        "appels_offres", "appels-offres" -> "appels_offres"
        "maintenance", "maintenance-contract" -> "maintenance"
        "projects" -> "projects"
        "affaires" -> "affaires"
        "messaging", "conversations" -> "messaging"
        else -> null
    }

    /**
     * Returns a native route for a record, or null for an unknown module; for example
     * ("conversations", "abc") gives "messaging/conv/abc".
     */
    fun forRecord(module: String?, uuid: String?): String? {
        // A null or blank uuid returns null before the module is checked.
        val mid = uuid?.takeIf { it.isNotBlank() } ?: return null
        return when (module) {
            "customers" -> "customers/$mid"
            "affaires" -> "affaires/$mid"
            "projects" -> "projects/$mid"
            "interventions" -> "interventions/$mid"
            "tickets" -> "tickets/$mid"
            "messaging", "conversations" -> "messaging/conv/$mid"
            "maintenance", "maintenance-contract" -> "maintenance/contract/$mid"
            "documents" -> "documents/$mid"
            "appels_offres", "appels-offres" -> "appels_offres/$mid"
            else -> null
        }
    }

    /**
     * Resolve an instance URL against the trusted base URLs. Allows paths relative to the
     * first base, URLs on a base's exact origin, and URLs on a base's host (rewritten onto
     * the first base); anything else yields null.
     */
    fun resolveInstanceUrl(raw: String?, bases: List<String>): URI? {
        val trimmed = raw?.trim().orEmpty()
        // Input longer than 2048 characters, or containing control characters, spaces or
        // backslashes, is rejected before any parsing.
        if (trimmed.isEmpty() || trimmed.length > 2048) return null
        if (trimmed.any { it.isISOControl() || it == ' ' }) return null
        if (trimmed.contains('\\')) return null

        // Keeps only bases that parse, use http or https and have a non-blank host, in their given
        // order, paired with their text minus trailing slashes; the first kept base is where
        // relative and rewritten URLs go.
        val parsedBases = bases.mapNotNull { base ->
            val trimmedBase = base.trim()
            val baseUri = runCatching { URI(trimmedBase) }.getOrNull() ?: return@mapNotNull null
            val scheme = baseUri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return@mapNotNull null
            baseUri.host?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            trimmedBase.trimEnd('/') to baseUri
        }
        val (baseTrimmed, _) = parsedBases.firstOrNull() ?: return null

        // A leading "//" would name a host, so it is refused here before the single-slash path
        // branch can take it.
        if (trimmed.startsWith("//")) return null

        if (trimmed.startsWith("/")) {
            return runCatching { URI(baseTrimmed + trimmed) }.getOrNull()
        }

        val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase()
        if (scheme == null) {
            // Scheme-less input containing a colon is refused; otherwise "tickets/5" becomes base
            // + "/tickets/5".
            if (trimmed.contains(':')) return null
            return runCatching { URI("$baseTrimmed/$trimmed") }.getOrNull()
        }
        if (scheme != "http" && scheme != "https") return null

        val instHost = parsed.host?.lowercase() ?: return null

        if (parsedBases.any { (_, baseUri) ->
                baseUri.host!!.lowercase() == instHost && port(baseUri) == port(parsed)
            }
        ) {
            return parsed
        }

        if (parsedBases.none { (_, baseUri) -> sameHost(baseUri.host, instHost) }) {
            return null
        }

        val path = if (parsed.rawPath.isNullOrEmpty()) "/" else parsed.rawPath
        val query = parsed.rawQuery?.let { "?$it" }.orEmpty()
        val fragment = parsed.rawFragment?.let { "#$it" }.orEmpty()
        return runCatching { URI(baseTrimmed + path + query + fragment) }.getOrNull()
    }

    private fun sameHost(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return a.lowercase().removePrefix("") == b.lowercase().removePrefix("")
    }

    /**
     * An explicit port wins; otherwise http defaults to 80 and any other scheme to 443.
     */
    private fun port(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme?.lowercase() == "http" -> 80
        else -> 443
    }

    /** Decoded query parameters of the URI; a key without '=' maps to an empty value. */
    fun queryOf(uri: URI): Map<String, String> {
        val raw = uri.rawQuery ?: ""
        // Empty pairs are dropped, a pair splits at its first '=' only, and associate keeps the
        // last of duplicate keys: "a=1&a=2&k=x=y" gives a="2", k="x=y".
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            dec(k) to dec(v)
        }
    }

    /**
     * A malformed escape leaves the text as it was; URLDecoder also turns '+' into a space, in
     * path segments too.
     */
    private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    fun pathSegmentsOf(uri: URI): List<String> {
        val path = uri.rawPath ?: ""
        // Empty segments are dropped, so "/a//b%20c/" gives ["a", "b c"].
        return path.split('/').filter { it.isNotEmpty() }.map { dec(it) }
    }

    /** Native route for an instance URL, from its scheme, host, path segments and query. */
    fun forInstanceUrl(uri: URI): String? {
        val query = queryOf(uri)
        // Adapts the decoded map to the lookup function deepLinkRouteOf takes; a missing parameter
        // yields null.
        fun param(name: String) = query[name]
        return deepLinkRouteOf(uri.scheme, uri.host, pathSegmentsOf(uri), ::param)
    }
}
