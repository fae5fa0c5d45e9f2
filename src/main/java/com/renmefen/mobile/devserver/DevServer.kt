package com.renmefen.mobile.devserver

import com.renmefen.mobile.BuildConfig
import com.renmefen.mobile.data.ApiFactory
import com.renmefen.mobile.data.KrmHeaders
import com.renmefen.mobile.data.SessionStore
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Connection to a development server, only available in debug builds.
 *
 * Only https, or http to localhost / 127.0.0.1 / 10.0.2.2, is accepted
 * ([KrmHeaders.isAllowedBase]).
 */
object DevServer {

    /** Client code tagged on dev server sessions. */
    val clientCode = "DEV"

    val refusedMessage =
        "Adresse refusée : https, ou http vers localhost / 127.0.0.1 / 10.0.2.2 seulement"
    val noTenantMessage = "Aucun tenant pour cet utilisateur sur ce serveur"

    /** Only debug builds accept a dev server. */
    fun isAvailable(debug: Boolean = BuildConfig.DEBUG): Boolean = debug

    /**
     * Trims the input, defaults the scheme to http and rejects whitespace, userinfo, query
     * or fragment; the result must also pass [KrmHeaders.isAllowedBase].
     * Returns the base URL without trailing slashes, or null when refused.
     */
    fun normalize(input: String?, debug: Boolean = BuildConfig.DEBUG): String? {
        // Release builds refuse every input here, before any parsing.
        if (!isAvailable(debug)) return null
        val trimmed = input?.trim().orEmpty()
        // Inner whitespace refuses the address rather than being stripped; null or blank input
        // gives null.
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return null
        val withScheme = if (trimmed.contains("://")) trimmed else "http://$trimmed"
        val parsed = withScheme.toHttpUrlOrNull() ?: return null
        val cleanPath = parsed.username.isEmpty() && parsed.password.isEmpty() &&
                parsed.query == null && parsed.fragment == null
        if (!cleanPath) return null
        val base = parsed.toString().trimEnd('/')
        // The allow-list check runs on the final form, after the default scheme was added.
        if (!KrmHeaders.isAllowedBase(base, debug)) return null
        return base
    }

    /**
     * A new dev server session: fresh id, the dev client code, no tenant uuid yet, and the
     * base URL used as the tenant name.
     */
    fun draft(baseUrl: String): SessionStore.Session = SessionStore.Session(
        UUID.randomUUID().toString(),
        clientCode,
        baseUrl,
        null,
        baseUrl,
        null,
        null,
        null,
        System.currentTimeMillis(),
    )

    /**
     * Fills in the tenant the dev server's config reports for the session's token, or
     * returns null when there is no token or no tenant.
     */
    suspend fun withUserTenant(s: SessionStore.Session): SessionStore.Session? {
        val token = s.token ?: return null
        val body = ApiFactory.instance(s.baseUrl).config("Bearer $token", null).body()
        // A missing body, or one without data or tenant, means no tenant.
        val tenant = body?.data?.tenant ?: return null
        // A blank uuid counts as no tenant, so the session is not filled in.
        val uuid = tenant.uuid?.takeIf { it.isNotBlank() } ?: return null
        // Without a tenant name from the server, the draft's name (the base URL) is kept.
        return s.copy(tenantUuid = uuid, tenantName = tenant.name ?: s.tenantName)
    }
}
