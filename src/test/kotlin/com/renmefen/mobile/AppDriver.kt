package com.renmefen.mobile

import android.net.ConnectivityManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.renmefen.mobile.data.ApiReadCache
import com.renmefen.mobile.data.OfflineReadCache
import com.renmefen.mobile.data.SessionStore
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/**
 * Test support: the app as a user meets it. [start] signs Camille in to the stand-in (code DEMO) through the app's own
 * repository, starts MainActivity, which restores that session, and waits for the tab bar.
 */
class AppDriver(val rule: ComposeTestRule) {
    val app: KrmApp get() = ApplicationProvider.getApplicationContext()

    fun signIn(): SessionStore.Session = runBlocking {
        app.authRepository.resolve("DEMO")
        app.authRepository.login("camille@demo.test", "demo1234")
        app.authRepository.session!!
    }

    fun start(): ActivityScenario<MainActivity> {
        // The stand-in was reset under the app: what the app read in an earlier test of this process is not kept.
        ApiReadCache.clear()
        OfflineReadCache.clearAll()
        // FileProvider keeps the roots of the first app of the process; each test's app has its own directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        signIn()
        // Robolectric's device reports no usable network; the app's own callback is told it has one.
        network(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Plus")
        return scenario
    }

    /**
     * The network comes back or is lost: the app's callbacks are told, the stand-in answers or drops every connection,
     * and Compose sees the change at once.
     */
    fun network(up: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!) }
        StandIn.shared.offline = !up
        Snapshot.sendApplyNotifications()
    }

    /** A rule: when a test fails, prints every screen's tree and the stand-in's requests. */
    val dumpOnFailure = object : TestWatcher() {
        override fun failed(e: Throwable?, d: Description?) {
            runCatching { rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString(maxDepth = 80)) } }
            println(StandIn.shared.log.joinToString("\n"))
        }
    }

    /** On a timeout, says what the screen showed and the stand-in's last requests. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) = try {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = rule.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { root -> texts(root) }
        throw AssertionError("« $text » not shown; shown: $shown; last requests: ${StandIn.shared.log.takeLast(6)}", e)
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    /** The clickable node showing [text], brought into view first (in a list or a scrolling column). */
    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = rule.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring)) }
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** A text field by its label or placeholder. */
    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    /** Opens a module from the "Plus" tab, as a user does. */
    fun openFromMore(label: String) {
        click("Plus")
        click(label)
    }
}
