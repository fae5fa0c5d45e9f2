/*
 * Exercises the Tickets module end to end by starting the app through AppDriver and reading or
 * changing the rows held by StandIn.shared. Each test drives the screens with Compose semantics
 * queries and then checks the outcome in one of two ways: by waiting for text in the UI, or by
 * polling the store with rule.waitUntil. The tests expect the reset data to hold ticket id 1,
 * whose subject contains "Imprimante" and which has one message, and ticket id 2, "Accès VPN",
 * numbered T-00002.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les tâches du module Tickets, menées depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TicketsJobsTest {
    /**
     * JUnit 4 builds a new instance for each test method, so this reset runs before every test and
     * no test sees rows changed by another.
     */
    private val server = StandIn.shared.also { it.reset() }
    /**
     * An empty compose rule sets no content of its own, so every test here starts the app before
     * it queries any node.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * Waits up to 10 s until no node contains the text as a substring (the second argument of
     * hasText), and throws ComposeTimeoutException if one remains.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads ticket 1's messages straight from the store on each call, so the assertions see state
     * on the server side rather than the screen; the !! throws if ticket 1 no longer exists.
     */
    @Suppress("UNCHECKED_CAST")
    private fun messages() = server.find("tickets", "id", "1")!!["messages"] as List<Map<String, Any?>>


    /**
     * Takes the first node that accepts text input as the reply box, so this relies on no other
     * editable field coming before it on the detail screen.
     */
    private fun replyField() = rule.onAllNodes(hasSetTextAction()).onFirst()
    /**
     * waitForIdle lets the click's work settle before callers start polling the store.
     */
    private fun send() { rule.onAllNodesWithContentDescription("Envoyer").onFirst().performClick(); rule.waitForIdle() }

    /**
     * Waiting for the reply placeholder shows that the detail screen has loaded, not just the
     * list.
     */
    private fun openTicket(subject: String) {
        ui.start(); ui.openFromMore("Tickets")
        ui.click(subject, substring = true)
        ui.waitFor("Votre réponse…")
    }

    @Test fun listsSearchesAndFiltersTickets() {
        ui.start(); ui.openFromMore("Tickets")
        // The counter reads "2 sur 2" only while no filter is applied.
        ui.waitFor("2 sur 2 tickets")
        ui.field("Objet ou numéro…").performTextInput("VPN")
        // Waiting for the printer ticket to disappear first shows that the search has taken effect
        // before the VPN row is checked.
        gone("Imprimante hors service")
        ui.waitFor("Accès VPN", substring = true)
    }

    @Test fun createsATicketFromTheForm() {
        ui.start(); ui.openFromMore("Tickets")
        ui.click("Nouveau ticket")
        ui.field("Objet").performTextInput("Écran cassé")
        ui.field("Description").performTextInput("L'écran du poste 3 est fendu")
        // Le bouton est au bas de la feuille, hors de l'écran : on l'actionne par sa sémantique.
        rule.onNode(hasText("Créer le ticket") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // "Assigner" belongs to the ticket detail screen (see changesStatusPriorityAndAssignee),
        // so its appearance shows the app moved to the new ticket; the longer 30 s timeout covers
        // the creation round trip.
        ui.waitFor("Assigner", timeoutMs = 30_000)
        val t = server.find("tickets", "subject", "Écran cassé")!!
        assertEquals("L'écran du poste 3 est fendu", t["description"])
    }

    @Test fun repliesToATicketThenDeletesTheMessage() {
        openTicket("Imprimante")
        replyField().performTextInput("Technicien en route")
        send()
        // One seeded message plus the reply makes 2.
        rule.waitUntil(10_000) { messages().size == 2 }
        assertEquals(false, messages().last()["is_private"])
        assertEquals("Technicien en route", messages().last()["content"])
        ui.waitFor("Nous regardons le problème.")
        // The first delete icon belongs to the seeded message "Nous regardons le problème.", which
        // the final assertion expects to be gone.
        rule.onAllNodesWithContentDescription("Supprimer le message").onFirst().performClick()
        // The last clickable "Supprimer" is taken as the confirmation dialog's button.
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        gone("Nous regardons le problème.")
        assertEquals(listOf("Technicien en route"), messages().map { it["content"] })
    }

    @Test fun changesStatusPriorityAndAssignee() {
        openTicket("Imprimante")
        ui.click("Statut"); ui.click("Résolu")
        ui.waitFor("Résolu")
        ui.click("Priorité"); ui.click("Urgente")
        ui.click("Assigner")
        // The assignee list loads asynchronously, so the click waits until Camille Martin is
        // offered as a clickable option.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Camille Martin") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        ui.click("Camille Martin")
        // The assignee is the last change made, so once it shows in the store the status and
        // priority set before it are checked too.
        rule.waitUntil(10_000) { server.find("tickets", "id", "1")!!["assignee_name"] != null }
        val t = server.find("tickets", "id", "1")!!
        // The labels "Résolu" and "Urgente" are expected to be stored as the codes resolved and
        // urgent.
        assertEquals("resolved", t["status"]); assertEquals("urgent", t["priority"])
    }

    @Test fun deletesATicket() {
        openTicket("Accès VPN")
        ui.click("Supprimer")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Le ticket et sa conversation", true)).fetchSemanticsNodes().isNotEmpty() }
        // The last clickable "Supprimer" is the one in the confirmation dialog, not the button on
        // the detail screen that opened it.
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { server.find("tickets", "id", "2") == null }
        // After the deletion, the list must drop from 2 to 1 ticket.
        ui.waitFor("1 sur 1 tickets", timeoutMs = 30_000)
        assertNull(server.find("tickets", "id", "2"))
    }

    // Règles : une note interne n'est jamais envoyée par e-mail.
    @Test fun anInternalNoteStaysPrivate() {
        openTicket("Imprimante")
        // Le bouton Jules recouvre l'interrupteur : on l'actionne par sa sémantique.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Note interne"))).performSemanticsAction(SemanticsActions.OnClick)
        // The hint text appears only once the internal-note switch is on.
        ui.waitFor("Invisible pour le client")
        replyField().performTextInput("Client difficile")
        send()
        rule.waitUntil(10_000) { messages().size == 2 }
        val m = messages().last()
        // The cast throws if send_email is missing or not a Boolean.
        assertEquals(true, m["is_private"]); assertFalse(m["send_email"] as Boolean)
    }

    // Sans la permission ticketing.view, le module n'est pas proposé.
    @Test fun withoutPermissionTheModuleIsHidden() {
        // The permissions are changed before the app starts, so the session it loads sees only
        // maintenance.*.
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("maintenance.*")
        ui.start(); ui.click("Plus")
        // Waiting for another entry in the More menu proves the menu has rendered, so the zero
        // count below cannot pass merely because nothing was shown yet.
        ui.waitFor("Interventions")
        assertEquals(0, rule.onAllNodes(hasText("Tickets")).fetchSemanticsNodes().size)
    }

    // Erreur serveur : un ticket supprimé entre-temps ne s'ouvre pas, l'écran le dit.
    @Test fun aTicketDeletedMeanwhileShowsNotFound() {
        ui.start(); ui.openFromMore("Tickets")
        ui.waitFor("Accès VPN", substring = true)
        // The row is removed after the list has rendered, so the list still offers the ticket but
        // fetching its detail fails.
        server.table("tickets").removeIf { it["number"] == "T-00002" }
        ui.click("Accès VPN", substring = true)
        ui.waitFor("Élément introuvable ou non accessible.")
    }

    // Modification ; règle : un objet vidé est refusé avant tout envoi.
    @Test fun editsATicketAndRefusesAnEmptySubject() {
        openTicket("Accès VPN")
        ui.click("Modifier")
        ui.waitFor("Modifier le ticket")
        // Replacing the text with an empty string clears the subject.
        ui.field("Objet *").performTextReplacement("")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("L'objet est obligatoire.")
        ui.field("Objet *").performTextReplacement("Accès VPN pour Paul")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The corrected subject must reach ticket 2 in the store.
        rule.waitUntil(10_000) { server.find("tickets", "id", "2")!!["subject"] == "Accès VPN pour Paul" }
    }

    @Test fun readsTheHistoryOfAStatusChange() {
        openTicket("Imprimante")
        ui.click("Statut"); ui.click("Résolu")
        // After a single status change, the history link counts one entry.
        ui.click("Historique (1)", substring = true)
        ui.waitFor("Statut : Ouvert → Résolu")
        ui.waitFor("· Camille Martin", substring = true)
    }
}
