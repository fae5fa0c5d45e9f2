package com.renmefen.mobile.ui.shell

import android.net.Uri
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.SessionStore

object KrmInAppWeb {
    const val ROUTE = "inapp_web/{url}"

    /** Route de navigation vers une WebView in-app pour cette URL. */
    fun route(url: String): String = "inapp_web/${Uri.encode(url)}"

    /** Bases candidates pour résoudre une URL REÇUE DU SERVEUR :
     *  d'abord l'URL réécrite (émulateur), puis la configurée. */
    fun bases(store: AuthStore): List<String> {
        // An absent session gives an empty list. The rewritten base comes first, and distinct
        // drops it when the rewrite leaves the URL unchanged.
        val configurée = store.session?.baseUrl.orEmpty()
        return listOf(Emulator.rewrite(configurée), configurée)
            .filter { it.isNotBlank() }
            .distinct()
    }
}
