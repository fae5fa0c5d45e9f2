package com.renmefen.mobile.ui.maintenance

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * <p>Bridge JS ↔ natif pour exécuter les dialogues d'édition du viewer
 * de plan <b>dans le viewer lui-même</b>.
 *
 * <p>Le JS injecté appelle :
 * <pre>request(JSON.stringify({ id, method, path, body }))</pre>
 * où {@code method ∈ {GET,POST,PATCH,DELETE}} et {@code path} est le
 * chemin relayé sous le préfixe {@code api/v1/mobile/}. La réponse est
 * renvoyée via {@code window.__krmNativeResponse(id, code, body)} pour
 * résoudre la promesse côté client.
 *
 * <p>Sécurité : whitelist d'endpoints autorisés. Les jetons du
 * {@link SessionStore} ne quittent jamais le natif.
 */
internal class PlanEditBridge(
    private val webView: WebView,
    private val session: () -> SessionStore.Session?,
    private val scope: CoroutineScope,
    /** Appelé sur le thread UI quand le viewer demande d'ouvrir la fiche
     *  d'un élément. On transmet l'UUID pour que l'activité navigue. */
    private val onOpenElement: (uuid: String) -> Unit,
) {

    @JavascriptInterface
    fun request(message: String) {
        // Unparseable messages and missing or negative ids are dropped without a reply, since
        // there is no id to answer.
        val msg = runCatching { JSONObject(message) }.getOrNull() ?: return
        val id = msg.optLong("id", -1L)
        if (id < 0) return
        val method = msg.optString("method").uppercase()
        val path = msg.optString("path")
        // Checked before the session, so a disallowed call gets 403 even when logged out.
        if (!isAllowed(method, path)) {
            reply(id, 403, """{"success":false,"error":{"message":"Action non autorisée."}}""")
            return
        }
        val s = session() ?: run {
            reply(id, 401, """{"success":false,"error":{"message":"Session expirée."}}""")
            return
        }
        // Only a JSON object body is forwarded; an array or string body becomes null.
        val bodyStr = msg.optJSONObject("body")?.toString()
        scope.launch {
            val (code, respBody) = ApiClient.relay(s, method, "api/v1/mobile/$path", bodyStr)
            reply(id, code, respBody)
        }
    }

    /**
     * Demande d'ouverture de fiche élément émise par le viewer.
     * Ignorée si {@code uuid} n'est pas un UUID ; sinon appelle
     * {@link PlanEditBridge.onOpenElement} sur le thread UI.
     */
    @JavascriptInterface
    fun openElement(uuid: String) {
        if (!UUID_RE.matches(uuid)) return
        webView.post { onOpenElement(uuid) }
    }

    private fun reply(id: Long, code: Int, body: String) {
        // Quoting turns the body into one JS string literal, so quotes or newlines in it cannot
        // break the script.
        val payload = JSONObject.quote(body)
        val js = "window.__krmNativeResponse($id,$code,$payload)"
        // JavascriptInterface calls arrive off the UI thread, and the WebView must be used on it.
        webView.post { runCatching { webView.evaluateJavascript(js, null) } }
    }

    private companion object {
        const val U = "[0-9a-fA-F-]{36}"
        val UUID_RE = Regex("^$U$")

        /**
         * Method and path must match the same entry, so DELETE on an element's /position path is
         * refused.
         */
        val ALLOWED: List<Pair<String, Regex>> = listOf(
            "GET" to Regex("^maintenance/plans/$U/library$"),
            "POST" to Regex("^maintenance/plans/$U/elements$"),
            "PATCH" to Regex("^maintenance/elements/$U(/position)?$"),
            "DELETE" to Regex("^maintenance/elements/$U$"),
        )

        fun isAllowed(method: String, path: String): Boolean =
            ALLOWED.any { (m, r) -> m == method && r.matches(path) }
    }
}
