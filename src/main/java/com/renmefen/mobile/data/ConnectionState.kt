package com.renmefen.mobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide answer to "can we reach the server?".
 *  - [deviceOnline]: the phone has an internet-capable connection (Android says so).
 *  - [serverReachable]: the last reach attempt got through.
 */
object ConnectionState {
    /**
     * Both start true, so nothing reads as offline before init or the first reach attempt.
     */
    var deviceOnline by mutableStateOf(true)
        private set
    var serverReachable by mutableStateOf(true)
        private set

    /** Raw reason of the last failed reach; null when reachable. */
    var lastError by mutableStateOf<String?>(null)
        private set

    /** Bumps each time the server flips from unreachable to reachable. */
    var retryTick by mutableStateOf(0)
        private set

    /** True when we positively know we can't reach the server right now: either the device has no
     *  connection, or we just failed to reach it. */
    val linkLost: Boolean get() = !deviceOnline || !serverReachable

    fun init(context: Context) {
        // Without a ConnectivityManager, deviceOnline keeps its default of true.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // If the capability lookup throws, stay optimistic and report online.
        deviceOnline = runCatching {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)
        // A failed registration is ignored; deviceOnline then only reflects the check above.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { deviceOnline = true }
                override fun onLost(network: Network) { deviceOnline = false }
            })
        }
    }

    fun markReachable() {
        // Only a flip from unreachable bumps retryTick, so repeated successes leave it unchanged.
        if (!serverReachable) {
            serverReachable = true
            lastError = null
            retryTick++
        }
    }
    /** @param message the raw reason of the failure, or null. */
    fun markUnreachable(message: String?) {
        // Leaves retryTick alone; only markReachable changes it.
        serverReachable = false
        lastError = message
    }
}
