package com.renmefen.mobile.data

import com.renmefen.mobile.BuildConfig
import java.io.IOException
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request

/**
 * Transport-policy interceptor: the single owner of the Krm→backend header
 * contract, applied to every tagged request:
 *
 *  - device-identity headers (from [DeviceIdentity]);
 *  - Authorization and X-Tenant-ID on same-origin instance calls;
 *  - a per-call Idempotency-Key (UUID) on write calls that don't carry one.
 *
 * Pure transport policy: no product state, no request/response body logic.
 */
object KrmHeaders {
    const val IDEMPOTENCY = "Idempotency-Key"

    @Throws(InsecureInstanceException::class)
    fun apply(
        req: Request,
        identity: Map<String, String>,
        target: Target?,
        debug: Boolean = BuildConfig.DEBUG,
    ): Request {
        // Untagged requests with no default target pass through with no identity or auth headers.
        if (target == null) return req
        val b = req.newBuilder()
        when (target) {
            is Target.Public -> {
                // Public checks the request URL itself; the exception is an IOException, so the
                // call fails instead of being sent.
                if (!isAllowedBase(req.url.toString(), debug)) throw InsecureInstanceException()
                for ((k, v) in identity) b.header(k, v)
                // Public writes only get a key when the request already carries Authorization.
                if (isWrite(req.method) && req.header("Authorization") != null && req.header(IDEMPOTENCY) == null) {
                    b.header(IDEMPOTENCY, newKey())
                }
            }
            is Target.Instance -> {
                // Instance checks the configured base URL rather than the request URL; the origin
                // comparison below covers the request URL.
                if (!isAllowedBase(target.baseUrl, debug)) throw InsecureInstanceException()
                // A request leaving the instance's origin must not carry its credentials.
                if (!sameOrigin(req.url, target.baseUrl)) {
                    // Returns before the identity headers are added, and also strips any
                    // credentials the caller set directly.
                    return b.removeHeader("Authorization")
                        .removeHeader("X-Tenant-ID")
                        .removeHeader(IDEMPOTENCY)
                        .build()
                }
                for ((k, v) in identity) b.header(k, v)
                // header() replaces an existing value, so a session token overrides a caller's
                // Authorization; with a null token, the caller's value stays.
                target.token?.let { b.header("Authorization", "Bearer $it") }
                target.tenantUuid?.let { b.header("X-Tenant-ID", it) }
                // A key the caller already set is kept, so retries of the same write reuse it.
                if (isWrite(req.method) && req.header(IDEMPOTENCY) == null) {
                    b.header(IDEMPOTENCY, newKey())
                }
            }
        }
        return b.build()
    }

    /**
     * HTTPS-only policy: https is always allowed; plain http is ONLY allowed when
     * debug AND the host is a loopback dev alias (localhost / 127.x.x.x /
     * ::1 / 10.0.2.2). Any other plain http → false. Hosts are
     * case-insensitive; IPv6 may be bracketed.
     */
    fun isAllowedBase(baseUrl: String?, debug: Boolean = BuildConfig.DEBUG): Boolean {
        // Null, blank, unparseable or hostless input is rejected.
        val url = baseUrl?.trim()?.toHttpUrlOrNull() ?: return false
        if (url.host.isEmpty()) return false
        if (url.isHttps) return true
        return debug && isDevLoopback(url.host)
    }

    fun isDevLoopback(host: String): Boolean {
        // Brackets are stripped so "[::1]" and "::1" both match.
        val h = host.lowercase().removePrefix("[").removeSuffix("]")
        return when (h) {
            "localhost", "::1", "10.0.2.2", "0:0:0:0:0:0:0:1" -> true
            else -> {
                val parts = h.split('.')
                parts.size == 4 && parts[0] == "127" &&
                    parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
            }
        }
    }

    /**
     * Exact upper-case match; GET and HEAD never get an idempotency key.
     */
    fun isWrite(method: String): Boolean =
        method == "POST" || method == "PUT" || method == "PATCH" || method == "DELETE"

    fun newKey(): String = UUID.randomUUID().toString()

    /** Instance target for [session]'s base URL, token and tenant. */
    fun target(session: SessionStore.Session): Target.Instance =
        Target.Instance(session.baseUrl, session.token, session.tenantUuid)

    /** What a request targets; set as the request's tag. */
    sealed class Target {
        data class Instance(val baseUrl: String, val token: String?, val tenantUuid: String?) : Target() {
            // Keeps the token out of logs.
            override fun toString(): String = "Instance($baseUrl)"
        }
        object Public : Target()
    }

    /**
     * Thrown when a request targets a base URL that [isAllowedBase] rejects.
     */
    class InsecureInstanceException : IOException(INSECURE_MESSAGE) {
        val code: String get() = INSECURE_CODE
    }

    const val INSECURE_CODE = "INSECURE_INSTANCE"
    const val INSECURE_MESSAGE =
        "Connexion non sécurisée : cette instance KRM n'est pas en https. " +
        "Pour protéger vos identifiants, l'application refuse de s'y connecter. " +
        "Contactez votre administrateur."

    /**
     * True when [url] is the same origin (scheme·host·port) as [baseUrl] and
     * carries no userinfo. Compares parsed components, never a prefix string.
     * [baseUrl] goes through [Emulator.rewrite] before parsing.
     */
    fun sameOrigin(url: HttpUrl, baseUrl: String): Boolean {
        // An unparseable base yields false, so the request is treated as off-origin and its
        // credentials are stripped.
        val base = Emulator.rewrite(baseUrl).toHttpUrlOrNull() ?: return false
        return url.scheme == base.scheme &&
            url.host.equals(base.host, ignoreCase = true) &&
            url.port == base.port &&
            url.username.isEmpty() &&
            url.password.isEmpty()
    }

    /** OkHttp interceptor; [target] is the fallback when no per-call tag is set. */
    fun interceptor(target: Target? = null): Interceptor = Interceptor { chain ->
        val req = chain.request()
        val identity = DeviceIdentity.headers
        // A per-call tag takes precedence over the interceptor's default target.
        val t = req.tag(Target::class.java) ?: target
        chain.proceed(apply(req, identity, t))
    }
}
