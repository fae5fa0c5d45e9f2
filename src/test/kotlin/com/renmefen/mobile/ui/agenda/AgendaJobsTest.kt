/*
 * Tests the agenda by seeding `agenda_events` rows on the shared server and then driving the app's
 * agenda list, event page and creation form. `event` inserts a confirmed event for user 1 and
 * returns the inserted row, while `gone` waits until a text has left the screen. One test works
 * through `AgendaRepository` directly with a signed-in session, because closing the page after a
 * delete cannot run in the Compose test environment.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.mobile.data.ApiException
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Agenda : mes évènements par jour, la fiche d'un évènement, création, modification et suppression. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AgendaJobsTest {
    /**
     * Reset at construction, so that each test method sees only the events it seeds itself.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * The end time comes from swapping "T09" for "T10", so a start at T09:00 gets an end at T10:00
     * while any other start keeps an end equal to its start; `extra` is added last and overrides
     * the defaults.
     */
    private fun event(title: String, start: String, extra: Map<String, Any?> = emptyMap()) =
        server.insert("agenda_events", mapOf("user_id" to 1L, "title" to title, "start_at" to start,
            "end_at" to start.replace("T09", "T10"), "status" to "confirmed") + extra)
    /**
     * Polls for up to 15 s until no node with this text is left.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    @Test fun browsesUpcomingThenPastEventsAndSearches() {
        event("Réunion de chantier", "2027-01-11T09:00:00+01:00"); event("Visite client Durand", "2026-11-02T09:00:00+01:00")
        event("Livraison Point P", "2027-01-12T09:00:00+01:00")
        ui.start(); ui.openFromMore("Agenda")
        ui.waitFor("Réunion de chantier"); ui.waitFor("Livraison Point P")
        // Typing in the search field filters the list down to « Livraison Point P », so the other
        // event disappears.
        rule.onAllNodes(hasSetTextAction() and hasText("Rechercher (titre, lieu)…")).onFirst().performTextInput("Livraison")
        gone("Réunion de chantier")
        // The « Passés » tab lists only past events, so the future delivery disappears and the
        // earlier visit can be shown instead.
        ui.click("Passés")
        gone("Livraison Point P")
    }

    @Test fun loadsTheEventsPastTheFirstPage() {
        // L'app demande 40 événements par page.
        (1..41).forEach { event("Point %02d".format(it), "${LocalDate.of(2027, 1, 1).plusDays(it.toLong())}T09:00:00+01:00") }
        ui.start(); ui.openFromMore("Agenda"); ui.waitFor("Point 01")
        // Scrolls the first scrollable list to the button, since it sits after the 40 loaded rows.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Charger plus"))
        ui.click("Charger plus")
        ui.waitFor("Point 41")
    }

    @Test fun opensAnEventWithItsPlaceOrganizerAndLinkedRecord() {
        // The extra fields give the event a place and a record linked to a customer; tapping that
        // record opens the customer, whose code C0001 is awaited.
        event("Réunion de chantier", "2027-01-11T09:00:00+01:00", mapOf("location" to "12 rue des Artisans, Lyon",
            "linked" to mapOf("module" to "customers", "label" to "Durand Bâtiment", "uuid" to "c0a1b2c3-d4e5-4f60-8a1b-000000000001")))
        ui.start(); ui.openFromMore("Agenda"); ui.click("Réunion de chantier")
        ui.waitFor("12 rue des Artisans, Lyon")
        ui.waitFor("Camille Martin")
        ui.click("Durand Bâtiment")
        ui.waitFor("C0001", substring = true)
    }

    @Test fun createsAnEvent() {
        ui.start(); ui.openFromMore("Agenda")
        // Waits until the new-event action has appeared, then invokes its click action directly.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Nouvel événement")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Nouvel événement")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodes(hasSetTextAction() and hasText("Titre")).onFirst().performTextInput("Point sécurité")
        ui.click("Créer le rendez-vous")
        rule.waitUntil(15_000) { server.find("agenda_events", "title", "Point sécurité") != null }
        // The created event belongs to user 1, the same owner that `event` seeds for the list
        // tests.
        assertEquals(1L, server.find("agenda_events", "title", "Point sécurité")!!["user_id"])
    }

    // Après la suppression, la fiche se ferme depuis la suite d'un appel réseau, que le répartiteur des tests Compose reprend
    // hors du fil principal (la navigation le refuse) : la modification et la suppression un niveau plus bas.
    @Test fun editsThenDeletesAnEvent() = runBlocking {
        // The uuid returned by the insert is the key that the repository calls use.
        val uuid = event("Réunion de chantier", "2027-01-11T09:00:00+01:00")["uuid"] as String
        val repo = AgendaRepository(ui.signIn())
        repo.update(uuid, mapOf("location" to "Mairie de Vénissieux"))
        assertEquals("Mairie de Vénissieux", repo.show(uuid).location)
        // An empty title makes the update throw; the cast fails the test if the error is not an
        // `ApiException`.
        val refused = runCatching { repo.update(uuid, mapOf("title" to "")) }.exceptionOrNull() as ApiException
        // The server refuses the empty title with status 422.
        assertEquals(422, refused.status)
        repo.delete(uuid)
        // After the delete, the server no longer holds the row.
        assertNull(server.find("agenda_events", "uuid", uuid))
    }
}
