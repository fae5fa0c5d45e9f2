/*
 * Keeps decoded server images in a memory LRU bounded by byte count, and makes concurrent requests
 * for one url share a single fetch and decode. The first caller registers a deferred under the
 * mutex, then fetches, decodes and completes it, while later callers await that deferred. A failed
 * fetch or decode yields null, which is not cached.
 */
package com.renmefen.mobile.ui.ged

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache mémoire d'images GED (In-flight dedup).
 * Cle = url serveur. Taille bornee en octets.
 */
object GedImageCache {
    private val cache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>(64 * 1024 * 1024) {
            // Weighs each entry by its bitmap byteCount, so the 64 MiB bound counts bytes, not
            // entries.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    private val inflight = LinkedHashMap<String, CompletableDeferred<Bitmap?>>()
    private val lock = Mutex()

    fun clear() = cache.evictAll()

    suspend fun image(url: String, repo: GedRepository, maxPixel: Int = 480): Bitmap? {
        cache.get(url)?.let { return it }
        var create = false
        val d = lock.withLock {
            val ex = inflight[url]
            if (ex != null) ex else CompletableDeferred<Bitmap?>().also { inflight[url] = it; create = true }
        }
        if (!create) return try {
            d.await()
        } catch (e: CancellationException) {
            // A waiter whose creator was cancelled retries from the start, unless its own
            // coroutine is cancelled.
            currentCoroutineContext().ensureActive()
            image(url, repo, maxPixel)
        }
        val bmp: Bitmap? = try {
            decodeScaled(repo.fetchBytes(url), maxPixel)
        } catch (e: CancellationException) {
            // NonCancellable lets this removal run although the current coroutine is being
            // cancelled.
            withContext(NonCancellable) { lock.withLock { inflight.remove(url) } }
            d.cancel()
            throw e
        } catch (_: Exception) {
            null
        }
        bmp?.let { cache.put(url, it) }
        d.complete(bmp)
        lock.withLock { inflight.remove(url) }
        return bmp
    }

    fun decodeScaled(bytes: ByteArray, maxPixel: Int): Bitmap? {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, b)
        var s = 1
        val longest = maxOf(b.outWidth, b.outHeight)
        // Example: with a longest side of 4000 and maxPixel 480, s becomes 8, since 4000/4 = 1000
        // still exceeds 960.
        while (longest / s > maxPixel * 2) s *= 2
        // RGB_565 uses half the bytes per pixel of ARGB_8888 and drops alpha.
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = s; inPreferredConfig = Bitmap.Config.RGB_565 },
        )
    }
}
