/*
 * Application subclass that, at process start, initializes the app-wide singletons, builds the
 * session store and the auth repository that wraps it, then starts the location tracker. It also
 * clears the in-memory API read cache under memory pressure.
 */
package com.renmefen.mobile

import android.app.Application
import com.renmefen.mobile.data.ApiReadCache
import com.renmefen.mobile.data.AuthRepository
import com.renmefen.mobile.data.ConnectionState
import com.renmefen.mobile.data.CrashLog
import com.renmefen.mobile.data.DeviceIdentity
import com.renmefen.mobile.data.KrmPush
import com.renmefen.mobile.data.LocalNotifier
import com.renmefen.mobile.data.LocationTracker
import com.renmefen.mobile.data.NotifPrefs
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.data.OfflineReadCache
import com.renmefen.mobile.data.SessionStore

class KrmApp : Application() {
    /**
     * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sessionStore: SessionStore
        private set
    lateinit var authRepository: AuthRepository
        private set

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        ConnectionState.init(this)
        LocalNotifier.init(this)
        NotifPrefs.init(this)
        KrmPush.init(this)
        DeviceIdentity.init(this)
        OfflineOutbox.init(this)
        OfflineReadCache.init(this)

        sessionStore = SessionStore(this)
        // Takes sessionStore, so it must be built after it.
        authRepository = AuthRepository(sessionStore)

        LocationTracker.init(this)
    }

    /**
     * Drops the in-memory API read cache once the trim level reaches running-low or above.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // RUNNING_MODERATE (5) keeps the cache; RUNNING_LOW (10) and higher levels such as
        // UI_HIDDEN (20) clear it.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            ApiReadCache.clear()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        super.onLowMemory()
        // Clears the cache with no level check.
        ApiReadCache.clear()
    }
}
