/*
 * Drives the start flow through the real MainActivity against the StandIn server: entering a
 * client code, logging in, a debug dev-server address, restoring a saved session, and logging out.
 * Each test launches the activity itself. The
 * theSavedSessionIsRestoredAtLaunchAndLogOutReturnsToTheCode test prepares storage before that
 * launch. Helpers wait on visible text, find text fields by their label, and click buttons by
 * their caption.
 */
package com.renmefen.mobile

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.data.SessionStore
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The start's jobs, driven as a user would, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    /**
     * JUnit builds a new instance for each test, so the shared server is reset before every test.
     */
    private val server = StandIn.shared.also { it.reset() }

    /**
     * An empty rule launches no activity, which leaves each test free to set up state before
     * calling launch().
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the editable node whose text equals the label or placeholder.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    private fun enterCode(code: String) {
        // Waits for the code screen, so typing starts only once it is shown.
        waitFor("Continuer")
        field("Code client").performTextInput(code)
        rule.onNodeWithText("Continuer").performClick()
    }

    private fun logIn(email: String, password: String) {
        waitFor("Se connecter")
        field("E-mail").performTextInput(email)
        field("Mot de passe").performTextInput(password)
        rule.onNodeWithText("Se connecter").performClick()
    }

    @Test
    fun signsInWithCompanyCodeThenEmailAndPassword() {
        launch()
        // A lowercase code is accepted.
        enterCode("demo")
        logIn("camille@demo.test", "demo1234")
        waitFor("Plus")
    }

    @Test
    fun unknownCodeAndWrongPasswordShowTheAppsOwnMessages() {
        launch()
        enterCode("NOPE")
        waitFor("Code inconnu")
        // The field is cleared so the new code does not join the rejected one.
        field("Code client").performTextClearance()
        field("Code client").performTextInput("DEMO")
        rule.onNodeWithText("Continuer").performClick()
        logIn("camille@demo.test", "wrong")
        waitFor("Identifiants invalides")
    }

    @Test
    fun debugBuildSignsInOnADevServerAddress() {
        launch()
        waitFor("Utiliser cette adresse")
        // The scheme and trailing slash are stripped to match the host:port form the field asks
        // for.
        field("Adresse (ex. localhost:8000)").performTextInput(server.url.removePrefix("http://").trimEnd('/'))
        rule.onNodeWithText("Utiliser cette adresse").performClick()
        logIn("camille@demo.test", "demo1234")
        waitFor("Plus")
    }

    @Test
    fun theSavedSessionIsRestoredAtLaunchAndLogOutReturnsToTheCode() {
        val repo = ApplicationProvider.getApplicationContext<KrmApp>().authRepository
        // Signs in through the app's own repository before launch, so MainActivity starts from a
        // stored session.
        runBlocking { repo.resolve("DEMO"); repo.login("camille@demo.test", "demo1234") }
        // A separate SessionStore reads back what was persisted, not what is held in memory.
        assertEquals("camille@demo.test", SessionStore(ApplicationProvider.getApplicationContext()).load()?.email)
        launch()
        waitFor("Plus")
        rule.onNodeWithText("Plus").performClick()
        waitFor("Se déconnecter")
        // The logout button may sit below the visible area, so it is scrolled into view first.
        rule.onNodeWithText("Se déconnecter").performScrollTo().performClick()
        waitFor("Continuer")
    }
}
