package com.renmefen.mobile.data

import com.renmefen.mobile.BuildConfig

/**
 * Emulator-only URL rewrite.
 *
 * From the Android emulator, `127.0.0.1` is the emulator's loopback (the device),
 * NOT the host PC. The host's `localhost` is reachable via the magic IP
 * `10.0.2.2`.
 *
 * The rewrite is gated to DEBUG builds so a stray 127.0.0.1 string in a release
 * build does not silently get hijacked.
 */
object Emulator {

    /**
     * Rewrite a URL string so emulator-from-host works. Only acts on
     * DEBUG builds; replaces every `://127.0.0.1` and `://localhost` with
     * `://10.0.2.2`, or with the host named by the `krm.emulator.host` system property
     * (runs on the host itself set it to `127.0.0.1`).
     */
    fun rewrite(url: String): String {
        if (!BuildConfig.DEBUG) return url
        val host = System.getProperty("krm.emulator.host") ?: "10.0.2.2"
        return url
            .replace("://127.0.0.1", "://$host")
            .replace("://localhost", "://$host")
    }
}
