/*
 * Gives each installation one random UUID and builds request header values around it. The UUID is
 * stored in private SharedPreferences and also kept in a volatile field. uuid reads that field
 * without locking, then checks it again under the object lock, so threads racing on the first call
 * all get the same id. init fills headers, and until it runs, headers stays an empty map.
 */
package com.renmefen.mobile.data

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlin.collections.emptyMap
import kotlin.collections.mapOf

/**
 * Stable installation UUID, persisted in SharedPreferences, plus a map of
 * device/OS headers built from it.
 */
object DeviceIdentity {
    private const val PREFS = "krm_device"
    private const val KEY_UUID = "device_uuid"

    @Volatile
    private var cached: String? = null

    fun uuid(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Second check, because another thread may have set the cache while this one waited
            // for the lock.
            cached?.let { return it }
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_UUID, null)
            // On a fresh install there is no stored id, so one is generated and saved; apply
            // writes in the background, while the cache serves later calls right away.
            val id = existing ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_UUID, it).apply()
            }
            cached = id
            return id
        }
    }

    /** Device/OS header map, filled by [init]. */
    @Volatile
    var headers: Map<String, String> = emptyMap()
        private set

    fun init(context: Context) {
        headers =
            mapOf(
                "X-Device-Id" to uuid(context),
                "X-Platform" to "android",
                "X-Device-Model" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                "X-OS-Version" to "Android ${Build.VERSION.RELEASE}",
                "X-App-Version" to "0.4.4",
            )
    }
}
