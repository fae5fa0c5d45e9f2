package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Parámetros de runtime del tenant.
 * Todo opcional: si falta un valor, se usa el default de la app.
 */
@JsonClass(generateAdapter = false)
data class RuntimeDto(
    @Json(name = "polling_conversation_s") val pollingConversationS: Int? = null,
    @Json(name = "polling_conversation_idle_s") val pollingConversationIdleS: Int? = null,
    @Json(name = "polling_list_s") val pollingListS: Int? = null,
    @Json(name = "polling_counts_s") val pollingCountsS: Int? = null,
    @Json(name = "search_debounce_ms") val searchDebounceMs: Int? = null,
    @Json(name = "page_size") val pageSize: Int? = null,
    @Json(name = "upload_max_kb") val uploadMaxKb: Int? = null,
    @Json(name = "cache_fresh_s") val cacheFreshS: Int? = null,
    @Json(name = "offline_read_enabled") val offlineReadEnabled: Int? = null,
    @Json(name = "offline_read_max_age_days") val offlineReadMaxAgeDays: Int? = null,
    @Json(name = "offline_outbox_max_mb") val offlineOutboxMaxMb: Int? = null,
    @Json(name = "photo_max_side_px") val photoMaxSidePx: Int? = null,
    @Json(name = "photo_jpeg_quality") val photoJpegQuality: Int? = null,
) {
    /** Tiempo en ms durante el que la caché se considera fresca; nunca negativo. */
    val cacheFreshMs: Long get() = ((cacheFreshS ?: 0).coerceAtLeast(0)) * 1000L

    /**
     * Any non-zero value, including negatives, turns offline reading on.
     */
    val offlineReadOn: Boolean get() = (offlineReadEnabled ?: 1) != 0    // por defecto activo
    /**
     * A missing value means 7 days. Values are clamped to 1–30 days, so 7 days gives 604,800,000
     * ms.
     */
    val offlineReadMaxAgeMs: Long
        get() = ((offlineReadMaxAgeDays ?: 7).coerceIn(1, 30)) * 24L * 3600 * 1000
    /**
     * A missing value means 200 MB. A sent value is clamped to 20–1000 MB first, so 5 becomes 20
     * MB (20,971,520 bytes).
     */
    val offlineOutboxMaxBytes: Long
        get() = (if (offlineOutboxMaxMb != null) (offlineOutboxMaxMb.coerceIn(20, 1000)) * 1024L * 1024 else 200L * 1024 * 1024)

    // Duraciones de polling en ms (clamp de seguridad por si el backend manda 0).
    /** Polling del hilo abierto. */
    val pollingConversationMs: Long get() = (pollingConversationS ?: 4).coerceAtLeast(2) * 1000L
    /** Polling del hilo inactivo; nunca menor que pollingConversationMs. */
    val pollingConversationIdleMs: Long get() = ((pollingConversationIdleS ?: 15).coerceAtLeast(2) * 1000L)
        .coerceAtLeast(pollingConversationMs)
    /**
     * A missing value means 30 s. Anything under 10 s is raised to 10 s.
     */
    val pollingListMs: Long get() = (pollingListS ?: 30).coerceAtLeast(10) * 1000L
    /**
     * A missing value means 60 s. Anything under 15 s is raised to 15 s.
     */
    val pollingCountsMs: Long get() = (pollingCountsS ?: 60).coerceAtLeast(15) * 1000L
    /** Debounce del buscador en ms. */
    val searchDebounce: Long get() = (searchDebounceMs ?: 300).coerceAtLeast(100).toLong()
    /**
     * This has a floor of 10 items and no upper bound.
     */
    val pageSizeOrDefault: Int get() = (pageSize ?: 30).coerceAtLeast(10)
    /** Límite de subida en bytes. */
    val uploadMaxBytes: Long get() = (uploadMaxKb ?: 100 * 1024).coerceAtLeast(1024) * 1024L
}
