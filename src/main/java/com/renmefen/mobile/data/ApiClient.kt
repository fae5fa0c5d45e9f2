package com.renmefen.mobile.data

import com.squareup.moshi.Types
import java.lang.reflect.Type
import com.squareup.moshi.Moshi
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import com.renmefen.mobile.data.getBytes as getBytesOnce
import com.renmefen.mobile.data.getRaw as rawGet

/** Décode une [Envelope] et renvoie son `data`, sinon lève l’erreur qu’elle porte. */
@Throws(ApiException::class)
fun <T> decodeEnvelope(body: String, type: Type): T {
    val adapter = ApiFactory.moshi.adapter<Envelope<T>>(
        Types.newParameterizedType(Envelope::class.java, type)
    )
    // Any decoding exception, malformed JSON included, becomes PARSE.
    val env = try {
        adapter.fromJson(body)
    } catch (e: Exception) {
        throw ApiException("PARSE", "Réponse illisible : ${e.message}")
    }
    // A null envelope or one without data is EMPTY. Its message comes from error, then from the
    // top-level message.
    return env?.data ?: throw ApiException(
        "EMPTY", env?.error?.message ?: env?.message ?: "Réponse vide",
    )
}

/** Décode un corps JSON sans enveloppe vers [type]. */
@Throws(ApiException::class)
fun <T> decodeRoot(body: String, type: Type): T {
    val v = try {
        ApiFactory.moshi.adapter<T>(type).fromJson(body)
    } catch (e: Exception) {
        throw ApiException("PARSE", "Réponse illisible : ${e.message}")
    }
    return v ?: throw ApiException("EMPTY", "Réponse vide")
}

/**
 * Transport HTTP centralisé. Chaque requête est scopée à l'URL d'INSTANCE de la session
 * (baseUrl). Les erreurs serveur sont normalisées en [ApiException].
 */
object ApiClient {

    const val IDEMPOTENCY_HEADER = "Idempotency-Key"
    const val IF_MATCH_HEADER = "If-Match"

    val moshi: Moshi = ApiFactory.moshi

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        // Header Accept JSON si absent + Connection: close (socket jeté après chaque requête).
        .addInterceptor { chain ->
            val orig = chain.request()
            val b = orig.newBuilder()
            if (orig.header("Accept") == null) b.header("Accept", "application/json")
            chain.proceed(b.header("Connection", "close").build())
        }
        .addInterceptor(KrmHeaders.interceptor())
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Client dédié au streaming (assistant IA) : lecture longue (120 s). */
    private val streamHttp: OkHttpClient by lazy {
        http.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
    }

    internal data class Raw(val code: Int, val body: String)

    private class StepUpNeeded(val info: StepUpInfo) : Exception("STEP_UP_REQUIRED")

    /** Une écriture exige l'idempotence serveur (en-tête Idempotency-Key). Déléguée à KrmHeaders. */
    fun isWriteMethod(method: String): Boolean = KrmHeaders.isWrite(method)

    /** Clé d'idempotence unique par écriture (déléguée à KrmHeaders). */
    fun newIdempotencyKey(): String = KrmHeaders.newKey()

    /** URL absolue = baseUrl de la session (instance) + chemin API + query optionnelle. */
    fun buildUrl(s: SessionStore.Session, path: String, query: Map<String, String> = emptyMap()): String {
        val base = Emulator.rewrite(s.baseUrl).trimEnd('/')
        val httpUrl = "$base/${path.trimStart('/')}".toHttpUrlOrNull()
            ?: throw ApiException("URL", "URL d'instance invalide")
        val b = httpUrl.newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build().toString()
    }

    /**
     * Construit une requête authentifiée : une session sans jeton lève UNAUTHENTICATED.
     * Le tag Target (instance + jeton) est lu par l'intercepteur KrmHeaders.
     */
    internal fun authed(s: SessionStore.Session, url: String): Request.Builder {
        if (s.token == null) throw ApiException("UNAUTHENTICATED", "Session expirée")
        return Request.Builder().url(url).tag(KrmHeaders.Target::class.java, KrmHeaders.target(s))
    }

    fun jsonBody(body: Any): RequestBody {
        // Un RequestBody déjà construit est renvoyé tel quel.
        if (body is RequestBody) return body
        return jsonString(body).toRequestBody(JSON)
    }

    /** Corps JSON texte (Map ou DTO). */
    fun jsonString(body: Any): String =
        if (body is Map<*, *>)
            moshi.adapter<Map<String, Any?>>(
                Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
            ).toJson(body as Map<String, Any?>)
        else moshi.adapter(body.javaClass).toJson(body)

    /**
     * Corps JSON qui EXPRIME LES `null` (Moshi les omet par défaut). Sert aux
     * opérations où `null` est une valeur significative.
     */
    fun jsonBodyWithNulls(body: Any): RequestBody =
        moshi.adapter(body.javaClass).serializeNulls().toJson(body).toRequestBody(JSON)

    /** Variante Map pour `serializeNulls` quand l'appelant n'a pas de DTO. */
    fun jsonBodyMapWithNulls(body: Map<String, Any?>): RequestBody =
        moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        ).serializeNulls().toJson(body).toRequestBody(JSON)

    /**
     * Exécute une requête, puis — SEULEMENT sur un 403 et si `stepUp` — relaie le challenge
     * à l'utilisateur ([StepUpGate]) et rejoue la requête via [stepUpReplay].
     */
    private suspend fun execute(
        request: Request,
        session: SessionStore.Session,
        cacheRead: Boolean = true,
        stepUp: Boolean = true,
    ): Raw {
        val r = executeOnce(request, session, cacheRead)
        if (!stepUp || r.code != 403) return r
        return stepUpReplay(
            r,
            { it.code },
            Raw::body,
            { StepUpGate.challenge(session, it) },
            { executeOnce(request, session, cacheRead) },
        )
    }

    /**
     * Une exécution HTTP sans step-up. Les GET éligibles peuvent être servis depuis le cache
     * de lecture ; une lecture réussie alimente le cache ; une écriture réussie invalide le
     * contexte de la session.
     */
    internal suspend fun executeOnce(callerRequest: Request, session: SessionStore.Session, cacheRead: Boolean = true): Raw {
        var req = callerRequest
        val isGet = callerRequest.method == "GET"
        val isWrite = isWriteMethod(callerRequest.method)
        // Clé d'idempotence fournie par le contexte coroutine, sinon générée.
        val idempotencyKey = coroutineContext[ApiIdempotency.Key]?.idempotencyKey
        if (isWrite && callerRequest.header(IDEMPOTENCY_HEADER) == null) {
            req = req.newBuilder().header(IDEMPOTENCY_HEADER, idempotencyKey ?: newIdempotencyKey()).build()
        }
        // Verrou optimiste : `If-Match` posé depuis le contexte, jamais écrasé s'il est déjà présent.
        val baseVersion = coroutineContext[ApiBaseVersion.Key]?.version
        if (isWrite && baseVersion != null && callerRequest.header(IF_MATCH_HEADER) == null) {
            req = req.newBuilder().header(IF_MATCH_HEADER, baseVersion).build()
        }
        val callerUrl = callerRequest.url.toString()
        val ck = if (isGet && ApiReadCache.isCacheable(callerUrl)) ApiReadCache.keyOf(session, callerUrl) else null
        if (ck != null && cacheRead && coroutineContext[ApiCacheBypass.Key] == null)
            ApiReadCache.get(ck)?.let { return Raw(200, it) }
        // Rejeu auto des écritures uniquement sur les routes "/api/v1/mobile/".
        val writeRetries = if (isWrite && callerRequest.url.encodedPath.contains("/api/v1/mobile/")) 1 else 0
        val r = try {
            withContext(Dispatchers.IO) { fetchRaw(req, retries = writeRetries) }
        } catch (e: ApiException) {
            // Secours HORS-LIGNE confiné au GET : réseau KO + copie hors-ligne → servie.
            // Les écritures relancent l'échec.
            if (!isGet || e.code != "NETWORK") throw e
            withContext(Dispatchers.IO) { readOffline(session, callerUrl) }
                ?.let { return Raw(200, it) }
                ?: throw e
        }
        if (r.code in 200..299) {
            if (ck != null) ApiReadCache.put(ck, r.body)
            else if (!isGet) ApiReadCache.invalidateContext(session)
            // Copie hors-ligne des lectures réussies.
            if (isGet) OfflineReadCache.onOnline(session, callerUrl, r.body)
        }
        return r
    }

    /**
     * Rejoue un appel mutateur persisté avec sa clé d'idempotence (jamais régénérée) et,
     * le cas échéant, son `If-Match`. Sans cache ni step-up ; renvoie le code HTTP brut et le corps.
     */
    suspend fun replayJson(session: SessionStore.Session, method: String, path: String, json: String?, idempotencyKey: String, baseVersion: String? = null): Pair<Int, String> {
        val body = json?.toRequestBody(JSON)
            ?: when (method) { "PATCH", "PUT", "POST" -> "".toRequestBody(JSON); else -> null }
        val req = authed(session, buildUrl(session, path))
            .method(method, body)
            .header(IDEMPOTENCY_HEADER, idempotencyKey)
            .apply { if (baseVersion != null) header(IF_MATCH_HEADER, baseVersion) }
            .build()
        val r = execute(req, session, cacheRead = false, stepUp = false)
        return r.code to r.body
    }

    /** Rejeu d'un envoi multipart hors-ligne : champs texte + binaire relu via [open],
     *  avec la clé d'idempotence persistée. */
    suspend fun replayMultipart(
        session: SessionStore.Session, path: String, media: OutboxMedia,
        idempotencyKey: String, open: () -> InputStream,
    ): Pair<Int, String> {
        val type = media.mime.toMediaTypeOrNull()
        // Binaire lu depuis son flux au moment de l'envoi.
        val filePart = object : RequestBody() {
            override fun contentType(): MediaType? = type
            override fun writeTo(sink: BufferedSink) {
                open().use { sink.writeAll(it.source()) }
            }
        }
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        media.fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        mp.addFormDataPart(media.field, media.fileName, filePart)
        val req = authed(session, buildUrl(session, path)).post(mp.build())
            .header(IDEMPOTENCY_HEADER, idempotencyKey).build()
        val r = execute(req, session, cacheRead = false, stepUp = false)
        return r.code to r.body
    }

    /** Ouvre un flux SSE (réponse streamée) : `Accept: text/event-stream`. */
    fun streamCall(s: SessionStore.Session, path: String, body: Any): Call =
        streamHttp.newCall(
            authed(s, buildUrl(s, path))
                .header("Accept", "text/event-stream")
                .post(jsonBody(body))
                .build(),
        )

    /** Exception normalisée depuis un corps d'erreur. */
    fun errorOf(code: Int, body: String): ApiException = failure(Raw(code, body))

    internal fun failure(r: Raw): ApiException {
        val fail = decodeFailure(r)
        // Session / module / appareil refusé : purge du cache de lecture.
        if (fail.code == "UNAUTHENTICATED" || fail.code == "MODULE_FORBIDDEN" || fail.code == "DEVICE_REVOKED") {
            ApiReadCache.clear()
        }
        return ApiException(
            fail.code, fail.message, r.code, fail.fieldErrors,
            if (r.code == 409) r.body else null,
            fail.errorCode,
        )
    }

    private fun decodeFailure(r: Raw): ApiException {
        if (r.code == 401) return ApiException("UNAUTHENTICATED", "Session expirée")
        if (r.code == 426) return ApiException("APP_UPDATE_REQUIRED", "Une mise à jour de l'application est requise.")
        // 0) Enveloppe d'erreur normalisée { "error": { code, message, ... } }.
        try {
            val env = moshi.adapter(ErrorEnvelope::class.java).fromJson(r.body)
            val e = env?.error
            if (e != null) {
                val code = e.code ?: "HTTP_${r.code}"
                val errCode = e.errorCode ?: env.errorCode
                val friendly = ApiErrorMessages.friendly(code, r.code, e.message, errCode)
                return ApiException(
                    code,
                    friendly,
                    r.code,
                    ValidationFields.parse(r.body),
                    errorCode = errCode,
                )
            }
        } catch (_: Exception) {}
        // 1) Enveloppe simple { "error": "message" }
        try {
            val m = moshi.adapter(PlainErrorEnvelope::class.java).fromJson(r.body)?.error
            if (m != null) return ApiException("HTTP_${r.code}", m)
        } catch (_: Exception) {}
        // 2) Rate limit 429.
        if (r.code == 429) return ApiException("RATE_LIMITED", "Serveur très sollicité, nouvel essai dans un instant…")
        // 3) Erreurs de validation Laravel.
        try {
            val v = moshi.adapter(LaravelValidationError::class.java).fromJson(r.body)
            if (v != null && (v.errors != null || v.message != null)) {
                val msg = v.errors?.values?.firstOrNull()?.firstOrNull() ?: v.message ?: "Requête invalide"
                return ApiException("VALIDATION", msg, r.code, ValidationFields.parse(r.body))
            }
        } catch (_: Exception) {}
        // 4) Repli générique : le corps serveur n'est ni transporté ni affiché.
        return ApiException("HTTP_${r.code}", ApiErrorMessages.friendly("HTTP_${r.code}", r.code, null))
    }

    private fun <T> decode(r: Raw, type: Type): T {
        if (r.code !in 200..299) throw failure(r)
        return decodeEnvelope(r.body, type)
    }

    /**
     * Appel générique. Corps JSON optionnel : sans corps, PUT/POST/PATCH envoient un corps vide.
     */
    suspend fun <T> call(session: SessionStore.Session, type: Type, method: String = "GET", path: String, query: Map<String, String> = emptyMap(), body: Any? = null): T {
        val req = authed(session, buildUrl(session, path, query))
            .method(method, body?.let { jsonBody(it) } ?: when (method) { "PATCH", "PUT", "POST" -> "".toRequestBody(JSON); else -> null })
            .build()
        return decode(execute(req, session), type)
    }

    /** Appel qui relaie aussi le `message` de l'enveloppe. */
    suspend fun <T> callWithMessage(session: SessionStore.Session, type: Type, method: String = "POST", path: String, body: Any? = null): Pair<T, String?> {
        val req = authed(session, buildUrl(session, path))
            .method(method, body?.let { jsonBody(it) } ?: when (method) { "PATCH", "PUT", "POST" -> "".toRequestBody(JSON); else -> null })
            .build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
        val env: Envelope<T>? = try {
            moshi.adapter<Envelope<T>>(Types.newParameterizedType(Envelope::class.java, type)).fromJson(r.body)
        } catch (e: Exception) { throw ApiException("PARSE", "Réponse illisible : ${e.message}") }
        val data = env?.data ?: throw ApiException("EMPTY", env?.error?.message ?: env?.message ?: "Réponse vide")
        return data to env.message?.trim()?.takeIf { it.isNotEmpty() }
    }

    suspend inline fun <reified T> get(session: SessionStore.Session, path: String, query: Map<String, String> = emptyMap()): T =
        call(session, T::class.java, "GET", path, query, null)

    suspend inline fun <reified T> send(session: SessionStore.Session, method: String, path: String, body: Any? = null, query: Map<String, String> = emptyMap()): T =
        call(session, T::class.java, method, path, query, body)

    suspend inline fun <reified T> call(session: SessionStore.Session, method: String = "GET", path: String, query: Map<String, String> = emptyMap(), body: Any? = null): T =
        call(session, T::class.java, method, path, query, body)

    /** Appel sans réponse exploitable : seul le statut 2xx compte. */
    suspend fun callVoid(session: SessionStore.Session, method: String, path: String, body: Any? = null, query: Map<String, String> = emptyMap()) {
        val req = authed(session, buildUrl(session, path, query))
            .method(method, body?.let { jsonBody(it) } ?: if (method != "GET") "".toRequestBody(JSON) else null)
            .build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
    }

    /** Appel renvoyant un ACK ; corps absent ou illisible → ACK de succès par défaut. */
    suspend fun callAck(session: SessionStore.Session, method: String, path: String, body: Any? = null, query: Map<String, String> = emptyMap()): Ack {
        val req = authed(session, buildUrl(session, path, query))
            .method(method, body?.let { jsonBody(it) } ?: if (method != "GET") "".toRequestBody(JSON) else null)
            .build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
        return try { moshi.adapter(Ack::class.java).fromJson(r.body) ?: Ack(true) } catch (_: Exception) { Ack(true) }
    }

    /** Multipart champs texte + fichier(s), réponse = ACK générique. */
    suspend fun uploadAck(
        session: SessionStore.Session, path: String,
        files: List<UploadFile>, fields: Map<String, String> = emptyMap(),
    ): Ack {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        files.forEach { f ->
            mp.addFormDataPart(f.field, f.name, f.bytes.toRequestBody(f.mime.toMediaTypeOrNull()))
        }
        val req = authed(session, buildUrl(session, path)).post(mp.build()).build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
        return try { moshi.adapter(Ack::class.java).fromJson(r.body) ?: Ack(true) } catch (_: Exception) { Ack(true) }
    }

    /** Multipart texte + fichier(s) avec extraction de `data`. */
    suspend fun <T> upload(session: SessionStore.Session, type: Type, path: String,
                           files: List<UploadFile>, fields: Map<String, String> = emptyMap()): T {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        files.forEach { f -> mp.addFormDataPart(f.field, f.name, f.bytes.toRequestBody(f.mime.toMediaTypeOrNull())) }
        val req = authed(session, buildUrl(session, path)).post(mp.build()).build()
        return decode(execute(req, session), type)
    }

    /** Multipart dont la réponse est décodée ENTIÈRE en [type] (enveloppe racine, sans `data`). */
    suspend fun <T> uploadRoot(session: SessionStore.Session, type: Type, path: String,
                               files: List<UploadFile>, fields: Map<String, String> = emptyMap()): T {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        files.forEach { f -> mp.addFormDataPart(f.field, f.name, f.bytes.toRequestBody(f.mime.toMediaTypeOrNull())) }
        val req = authed(session, buildUrl(session, path)).post(mp.build()).build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
        return decodeRoot(r.body, type)
    }

    /** Multipart texte + fichier(s), réponse enveloppée `data`, relayant le `message` de l'enveloppe. */
    suspend fun <T> callMultipart(
        session: SessionStore.Session, type: Type, path: String,
        fields: List<Pair<String, String>>, files: List<UploadFile>,
    ): Pair<T, String?> {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        files.forEach { f -> mp.addFormDataPart(f.field, f.name, f.bytes.toRequestBody(f.mime.toMediaTypeOrNull())) }
        val req = authed(session, buildUrl(session, path)).post(mp.build()).build()
        val r = execute(req, session)
        if (r.code !in 200..299) throw failure(r)
        val env: Envelope<T>? = try {
            moshi.adapter<Envelope<T>>(Types.newParameterizedType(Envelope::class.java, type)).fromJson(r.body)
        } catch (e: Exception) { throw ApiException("PARSE", "Réponse illisible : ${e.message}") }
        val data = env?.data ?: throw ApiException("EMPTY", env?.error?.message ?: env?.message ?: "Réponse vide")
        return data to env.message?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Multipart de fichiers sur disque puis extraction de `data`. */
    suspend fun <T> uploadFiles(session: SessionStore.Session, type: Type, path: String,
                                parts: List<UploadPart>, fields: Map<String, String> = emptyMap()): T {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        parts.forEach { f ->
            mp.addFormDataPart(f.field, f.name, f.file.asRequestBody(f.mime.toMediaTypeOrNull()))
        }
        val req = authed(session, buildUrl(session, path)).post(mp.build()).build()
        return decode(execute(req, session), type)
    }

    /** GET → corps texte brut. */
    suspend fun getRaw(session: SessionStore.Session, path: String, query: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) { rawGet(session, path, query) }

    /**
     * Requête best-effort BRUTE (jamais d'exception HTTP) : renvoie le code et le corps,
     * ou (0, "") sur une [ApiException].
     */
    suspend fun relay(session: SessionStore.Session, method: String, path: String, jsonBody: String?): Pair<Int, String> {
        // Sans corps fourni, POST/PUT/PATCH envoient "{}".
        val body = jsonBody?.toRequestBody(JSON)
            ?: when (method) { "POST", "PUT", "PATCH" -> "{}".toRequestBody(JSON); else -> null }
        val req = authed(session, buildUrl(session, path))
            .method(method, body)
            .build()
        return try {
            // cacheRead=false : une route relais n'est jamais servie depuis le cache.
            val r = execute(req, session, cacheRead = false)
            r.code to r.body
        } catch (e: ApiException) {
            0 to ""
        }
    }

    suspend fun getBytes(session: SessionStore.Session, path: String, query: Map<String, String> = emptyMap(),
                         accept: String = "application/octet-stream, */*"): ByteArray =
        withStepUp(session) { getBytesOnce(session, path, query, accept) }

    /**
     * Échec d'une lecture de fichier : un 403 step-up devient [StepUpNeeded], un 403
     * « TWO_FACTOR_REQUIRED » une erreur normalisée ; sinon un message utilisateur constant
     * (le corps serveur n'est jamais affiché).
     */
    internal fun fileFailure(r: Response): Exception {
        if (r.code == 403) {
            val body = try { r.body?.string() ?: "" } catch (_: IOException) { "" }
            StepUpLogic.parse(403, body)?.let { return StepUpNeeded(it) }
            if (body.contains("TWO_FACTOR_REQUIRED")) return failure(Raw(403, body))
        }
        return ApiException("HTTP_${r.code}",
            "Fichier indisponible pour le moment. Réessayez dans un instant.")
    }

    /**
     * Exécute [block] ; sur [StepUpNeeded], demande une confirmation ([StepUpGate.challenge])
     * et rejoue, au plus deux fois. Annulation → STEP_UP_CANCELLED ; rounds épuisés → STEP_UP_REQUIRED.
     */
    private suspend fun <T> withStepUp(session: SessionStore.Session, block: suspend () -> T): T {
        var rounds = 0
        while (true) {
            try {
                return block()
            } catch (n: StepUpNeeded) {
                if (rounds >= 2) {
                    throw ApiException("STEP_UP_REQUIRED",
                        n.info.message ?: "Confirmez votre identité pour continuer.", 403)
                }
                if (!StepUpGate.challenge(session, n.info)) {
                    throw ApiException("STEP_UP_CANCELLED",
                        "Confirmation d'identité annulée : l'action n'a pas été effectuée.", 403)
                }
                rounds++
            }
        }
    }

    /**
     * Requête vers une URL absolue : authentifiée seulement si elle vise la même instance
     * (schéma, hôte, port) que la session.
     */
    internal fun absoluteRequest(session: SessionStore.Session, url: String): Request.Builder {
        val target = Emulator.rewrite(url)
        val t = target.toHttpUrlOrNull() ?: throw ApiException("URL", "URL invalide")
        val base = Emulator.rewrite(session.baseUrl).toHttpUrlOrNull()
        val sameInstance = base != null && t.scheme == base.scheme &&
            t.host.equals(base.host, ignoreCase = true) && t.port == base.port
        return if (sameInstance) authed(session, target) else Request.Builder().url(t)
    }

    /** Octets depuis une URL absolue, avec step-up comme [getBytes]. */
    suspend fun fetchBytes(session: SessionStore.Session, url: String): ByteArray =
        withStepUp(session) { fetchBytesBody(session, url) }

    /** Téléchargement streamé vers [dest] ; step-up rejoué comme [fetchBytes]. */
    suspend fun downloadTo(session: SessionStore.Session, url: String, dest: File): Long =
        withStepUp(session) { downloadInIo(session, url, dest) ?: 0L }

}
