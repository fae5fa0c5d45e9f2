// Stand-in for the two outside servers the app talks to and that can't be had here: the directory that resolves a
// company code (api/v1/mobile/resolve/{code}) and the company's ERP instance (api/v1/mobile/...). It is a plain
// in-memory JSON store served on 127.0.0.1 by the JDK's HTTP server, with no canned answers: what the app writes is
// what it reads back. Records start from stubs/seed.json (or from the test that drives a job). Each part adds the
// endpoints its code calls in a file of its own and registers them in `init`.
package com.renmefen.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

typealias Row = MutableMap<String, Any?>

class StandIn(seed: File? = File("stubs/seed.json")) {

    class Call(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: Any?,
        /** The signed-in user, null on public routes. */
        val user: Row?,
        /** The body as text (a multipart form's fields are read from it). */
        val raw: String = "",
        /** The body as sent, byte for byte (a multipart form's files are kept from it). */
        val bytes: ByteArray = raw.toByteArray(),
    ) {
        @Suppress("UNCHECKED_CAST")
        val fields: Map<String, Any?> get() = body as? Map<String, Any?> ?: emptyMap()
        /** A multipart form's text fields (its file parts are not read). */
        val form: Map<String, String> get() = Regex("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
            .findAll(raw).filter { it.groupValues[2].isEmpty() }.associate { it.groupValues[1] to it.groupValues[3] }
        /** The content of a multipart form's first file part, as text (what a scan table is keyed by). */
        val file: String? get() = files.firstOrNull()?.second?.toString(Charsets.UTF_8)
        /** A multipart form's file parts, in order: field name and content, byte for byte (what a kept file is served from). */
        val files: List<Pair<String, ByteArray>> get() = Regex("name=\"([^\"]+)\"; filename=\"[^\"]*\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", RegexOption.DOT_MATCHES_ALL)
            .findAll(String(bytes, Charsets.ISO_8859_1)).map { it.groupValues[1] to it.groupValues[2].toByteArray(Charsets.ISO_8859_1) }.toList()
    }

    class Reply(val status: Int, val body: Any?)

    /** A body sent as text/event-stream: each event goes out as one `data:` line. */
    class Events(val events: List<Any?>)

    private class Route(val method: String, val regex: Regex, val names: List<String>, val public: Boolean, val handler: (Call) -> Reply)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val tables = ConcurrentHashMap<String, MutableList<Row>>()
    private val tokens = ConcurrentHashMap<String, Row>()
    private val routes = mutableListOf<Route>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The same routes over HTTPS, with the self-signed certificate of [TLS_STORE] (for the update manifest and APK). */
    private val secure: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { TLS_STORE.inputStream().use { load(it, TLS_PASSWORD) } }, TLS_PASSWORD)
        }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    }

    /** Every request received, "METHOD path", in order. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val secureUrl: String get() = "https://127.0.0.1:${secure.address.port}/"

    /** Réseau coupé : tant qu'il est vrai, chaque connexion est fermée sans réponse, comme un appareil hors ligne. */
    @Volatile var offline = false

    init {
        seed?.takeIf { it.isFile }?.let { load(it.readText()) }
        authRoutes()
        documentsRoutes()
        messagingRoutes()
        communicationRoutes()
        customersRoutes()
        projectsRoutes()
        tendersRoutes()
        filesAssetsRoutes()
        shellRoutes()
        notesRoutes()
        pimRoutes()
        accountingRoutes()
        expensesRoutes()
        hrRoutes()
        interventionsRoutes()
        ticketsRoutes()
        maintenanceRoutes()
        affairesRoutes()
        editLockRoutes()
        assistantRoutes()
        timeRoutes()
        chiffrageRoutes()
    }

    companion object {
        /** Self-signed certificate (CN and IP SAN 127.0.0.1) of the HTTPS server, and the JVM's trust store. */
        val TLS_STORE = File("stubs/standin-tls.p12")
        private val TLS_PASSWORD = "standin".toCharArray()

        /**
         * One server per class loader, started on first use; it points the app's settings at itself (the directory
         * URL, the update manifest's URL over HTTPS, and the debug rewrite of 127.0.0.1 that would otherwise aim at the
         * emulator's host), and makes the JVM trust its certificate (read when the app's OkHttp client is built).
         */
        val shared: StandIn by lazy {
            System.setProperty("javax.net.ssl.trustStore", TLS_STORE.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", String(TLS_PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            StandIn().start().also {
                System.setProperty("krm.directory.url", it.url)
                System.setProperty("krm.manifest.url", it.secureUrl + MANIFEST_PATH)
                System.setProperty("krm.emulator.host", "127.0.0.1")
            }
        }
    }

    /** Back to the seed records, with nobody signed in. */
    fun reset(seed: File = File("stubs/seed.json")) {
        tables.clear()
        tokens.clear()
        log.clear()
        offline = false
        load(seed.readText())
    }

    // ---------------- store ----------------

    fun table(name: String): MutableList<Row> = tables.getOrPut(name) { java.util.Collections.synchronizedList(mutableListOf()) }

    @Suppress("UNCHECKED_CAST")
    fun load(text: String) {
        val all = json.fromJson(text) as Map<String, List<Map<String, Any?>>>
        for ((name, rows) in all) rows.forEach { table(name).add(normalize(it) as Row) }
    }

    fun insert(name: String, row: Map<String, Any?>): Row {
        val t = table(name)
        val r = LinkedHashMap<String, Any?>(row)
        if (r["id"] == null) r["id"] = (t.mapNotNull { (it["id"] as? Number)?.toLong() }.maxOrNull() ?: 0L) + 1
        if (r["uuid"] == null) r["uuid"] = UUID.randomUUID().toString()
        t.add(r)
        return r
    }

    fun find(name: String, key: String, value: String?): Row? = table(name).firstOrNull { it[key]?.let(::text) == value }

    /** JSON numbers arrive as doubles; whole ones are kept as longs so ids read back as they were written. */
    private fun normalize(v: Any?): Any? = when (v) {
        is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 1e15) v.toLong() else v
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = normalize(x) } }
        is List<*> -> v.mapTo(mutableListOf()) { normalize(it) }
        else -> v
    }

    private fun text(v: Any): String = if (v is Double && v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    // ---------------- routes ----------------

    /** `pattern` is a path such as "api/v1/mobile/affaires/{uuid}"; `{name}` takes one segment. */
    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("/?" + pattern.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) })
        routes.add(Route(method, regex, names, public, handler))
    }

    fun ok(data: Any?, extra: Map<String, Any?> = emptyMap()) = Reply(200, mapOf("success" to true, "data" to data) + extra)

    /** An error envelope; without a message the app shows its own text. */
    fun error(status: Int, code: String, message: String? = null) =
        Reply(status, mapOf("success" to false, "error" to mapOf("code" to code, "message" to message)))

    /** List, read, create, update and delete of one table under `base`, keyed by `key`. */
    fun resource(base: String, name: String, key: String = "uuid") {
        route("GET", base) { c ->
            val q = c.query["q"] ?: c.query["search"]
            val rows = table(name).filter { r -> q.isNullOrBlank() || r.values.any { it is String && it.contains(q, true) } }
            ok(rows, mapOf("meta" to mapOf("total" to rows.size, "current_page" to 1, "last_page" to 1)))
        }
        route("GET", "$base/{key}") { c -> find(name, key, c.params["key"])?.let { ok(it) } ?: error(404, "NOT_FOUND") }
        route("POST", base) { c -> ok(insert(name, c.fields)) }
        for (m in listOf("PUT", "PATCH")) route(m, "$base/{key}") { c ->
            find(name, key, c.params["key"])?.let { it.putAll(c.fields); ok(it) } ?: error(404, "NOT_FOUND")
        }
        route("DELETE", "$base/{key}") { c ->
            if (table(name).removeIf { it[key]?.let(::text) == c.params["key"] }) ok(null) else error(404, "NOT_FOUND")
        }
    }

    // ---------------- directory and sign-in ----------------

    private fun authRoutes() {
        // Directory: a company code names an instance, whose base URL is this server unless the record names one.
        route("GET", "api/v1/mobile/resolve/{code}", public = true) { c ->
            val company = find("companies", "client_code", c.params["code"]) ?: return@route error(404, "CODE_NOT_FOUND")
            val tenant = find("tenants", "uuid", company["tenant_uuid"] as String?)
            ok(mapOf("client_code" to company["client_code"], "base_url" to (company["base_url"] ?: url), "tenant_uuid" to company["tenant_uuid"],
                "tenant_slug" to tenant?.get("slug"), "tenant_name" to tenant?.get("name")))
        }
        route("POST", "api/v1/mobile/auth/login", public = true) { c ->
            val user = find("users", "email", c.fields["email"] as String?)
                ?.takeIf { it["password"] == c.fields["password"] } ?: return@route error(401, "INVALID_CREDENTIALS")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            ok(mapOf("token" to token, "user" to publicUser(user)))
        }
        route("GET", "api/v1/mobile/auth/me") { c -> ok(publicUser(c.user!!)) }
        route("POST", "api/v1/mobile/auth/logout") { c ->
            tokens.values.remove(c.user)
            ok(null)
        }
        route("GET", "api/v1/mobile/config") { c ->
            val user = c.user!!
            val tenant = find("tenants", "uuid", c.headers["x-tenant-id"]) ?: table("tenants").firstOrNull()
            ok(mapOf(
                "user" to publicUser(user),
                "tenant" to tenant,
                "tenants" to table("tenants"),
                "modules" to table("modules"),
                "permissions" to user["permissions"],
                "layout" to layoutOf(user),
                // Capacités annoncées par l'instance (table « api » du seed) ; sans elle, l'app les tient pour inconnues.
                "api" to table("api").firstOrNull(),
                "min_app_version" to minAppVersion(),
                // Suivi de position de l'organisation (table « tracking » du seed) : l'app ne propose le partage que s'il est ouvert.
                "tracking" to table("tracking").firstOrNull(),
            ))
        }
    }

    private fun publicUser(u: Row) = u.filterKeys { it != "password" && it != "permissions" }

    // ---------------- HTTP ----------------

    fun start(): StandIn {
        // Both servers answer the same routes.
        secure.createContext("/", server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }.handler)
        server.start()
        secure.start()
        return this
    }

    fun stop() = listOf(server, secure).forEach { it.stop(0) }

    private fun handle(ex: HttpExchange) {
        // Fermée sans en-têtes de réponse, la connexion tombe : le client voit une erreur réseau.
        if (offline) return
        val path = ex.requestURI.rawPath
        log.add("${ex.requestMethod} $path")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val bytes = ex.requestBody.readBytes()
        val raw = bytes.toString(Charsets.UTF_8)
        val body = if (raw.isNotBlank() && headers["content-type"].orEmpty().contains("json")) normalize(json.fromJson(raw)) else null
        val reply = routes.firstNotNullOfOrNull { r ->
            val m = r.regex.matchEntire(path)?.takeIf { r.method == ex.requestMethod } ?: return@firstNotNullOfOrNull null
            val user = headers["authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
            if (!r.public && user == null) return@firstNotNullOfOrNull error(401, "UNAUTHENTICATED")
            val params = r.names.zip(m.groupValues.drop(1).map(::decode)).toMap()
            r.handler(Call(ex.requestMethod, path, params, query, headers, body, user, raw, bytes))
        } ?: error(404, "NOT_FOUND")
        val sse = reply.body as? Events
        // Un corps en octets (PDF, fichier) part tel quel.
        val file = reply.body as? ByteArray
        val out = file ?: (sse?.events?.joinToString("") { "data: ${json.toJson(it)}\n\n" } ?: json.toJson(reply.body)).toByteArray()
        ex.responseHeaders.add("Content-Type", if (file != null) "application/octet-stream" else if (sse != null) "text/event-stream" else "application/json")
        ex.sendResponseHeaders(reply.status, out.size.toLong())
        ex.responseBody.write(out)
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}
