/*
 * Drives the app's messaging screens through AppDriver and checks the results in the shared
 * StandIn's tables and request log. Each test inserts its rows first, then starts the app and
 * opens the messaging tab, so the first load already sees them. The StandIn is reset when the test
 * instance is built, and the init block then adds back the user with id 2, whom the
 * new-conversation picker lists. Every wait polls, either for text in the semantics tree or for
 * server state, because requests complete asynchronously.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.Row
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The messaging jobs, from the "Messagerie" tab, against the stand-in. No screen size in the qualifiers: with one, a
 * text field in a dialog or sheet never lets Compose idle under Robolectric (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "xhdpi")
class MessagingJobsTest {
    /**
     * JUnit builds a new instance for each test, so reset() runs before each test inserts its
     * rows; property initialisers and the init block run in textual order, so the user insert in
     * init comes after this reset.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private val camille = mapOf("id" to 1L, "name" to "Camille Martin")
    private val hugo = mapOf("id" to 2L, "name" to "Hugo Bernard")

    /**
     * The map + puts fields last, so any key given there overrides the defaults (not archived, the
     * two participant maps). One message is inserted per string in said, each sent by the second
     * participant. The inserted row is returned, and its uuid is read back to link the messages.
     */
    private fun conversation(fields: Map<String, Any?>, vararg said: String): Row {
        val c = server.insert("conversations", mapOf("is_archived" to false, "participants" to listOf(camille, hugo)) + fields)
        said.forEach { server.insert("messages", mapOf("conversation_uuid" to c["uuid"], "type" to "message", "content" to it,
            "sender" to hugo, "created_at" to "2026-12-15T09:00:00+01:00")) }
        return c
    }

    /**
     * Polls for up to 10 s until no node contains the text, which is how a test checks that a
     * filter has hidden a row.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    init {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test", "password" to "x"))
    }

    /**
     * Only the direct conversation has a message, so the unread chip counts 1 and leaves just that
     * one. Clicking the chip again turns it off. Searching "chantier" then hides the direct
     * conversation, and the archived group appears only under the archived filter.
     */
    @Test fun listsConversationsWithSearchUnreadAndArchivedFilters() {
        conversation(mapOf("type" to "direct"), "Bonjour Camille")
        conversation(mapOf("type" to "group", "title" to "Équipe chantier"))
        conversation(mapOf("type" to "group", "title" to "Ancien chantier", "is_archived" to true))
        ui.start(); ui.click("Messagerie")
        ui.waitFor("Équipe chantier", substring = true)
        ui.click("Non lus · 1")
        gone("Équipe chantier")
        ui.waitFor("Hugo Bernard", substring = true)
        ui.click("Non lus · 1")
        ui.field("Rechercher une conversation…").performTextInput("chantier")
        gone("Hugo Bernard")
        ui.click("Archivées")
        ui.waitFor("Ancien chantier", substring = true)
    }

    @Test fun readsAndAnswersAConversation() {
        val c = conversation(mapOf("type" to "direct"), "Bonjour Camille")
        ui.start(); ui.click("Messagerie")
        ui.click("Hugo Bernard", substring = true)
        ui.waitFor("Bonjour Camille")
        ui.field("Votre message…").performTextInput("Bonjour Hugo")
        rule.onNodeWithContentDescription("Envoyer").performClick()
        // The messages list is read under its own lock while it is scanned, since the send request
        // may append to it from another thread during the check.
        rule.waitUntil(10_000) { server.table("messages").let { m -> synchronized(m) { m.any { it["content"] == "Bonjour Hugo" } } } }
        ui.waitFor("Bonjour Hugo")
        // last() is the reply just sent, and it must be filed under the uuid of the conversation
        // that was opened.
        assertEquals(c["uuid"], server.table("messages").last()["conversation_uuid"])
        // Opening the conversation must also post its read marker, and the logged path carries
        // that conversation's uuid.
        rule.waitUntil(5_000) { server.log.contains("POST /api/v1/mobile/messaging/conversations/${c["uuid"]}/read") }
    }

    @Test fun startsADirectConversationWhichOpens() {
        ui.start(); ui.click("Messagerie")
        rule.onNodeWithContentDescription("Nouvelle conversation").performClick()
        ui.click("Hugo Bernard")
        ui.click("Démarrer la conversation")
        ui.waitFor("Votre message…")
        val c = server.table("conversations").single()
        assertEquals("direct", c["type"])
        // The created direct conversation must list participant ids 1 and 2, in that order, and be
        // the only row in the table.
        assertEquals(listOf(1L, 2L), (c["participants"] as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test fun archivesAConversation() {
        val c = conversation(mapOf("type" to "group", "title" to "Équipe chantier"))
        ui.start(); ui.click("Messagerie")
        ui.waitFor("Équipe chantier")
        // The archive action is reached by a long press on the row, which opens the menu holding
        // it.
        rule.onNode(hasText("Équipe chantier")).performTouchInput { longClick() }
        ui.click("Archiver")
        gone("Équipe chantier")
        // The assertion reads the returned row c for the flag that the archive request set.
        assertEquals(true, c["is_archived"])
    }

    @Test fun opensTheConversationOfAProject() {
        ui.start(); ui.click("Messagerie")
        // Le bouton de Jules recouvre ce petit bouton : on l'actionne par sa sémantique.
        rule.onNodeWithContentDescription("Mes projets & affaires").performSemanticsAction(SemanticsActions.OnClick)
        ui.click("Rénovation mairie", substring = true)
        ui.waitFor("Votre message…")
        // This test inserts no project, so the row comes from the reset StandIn. The conversation
        // opened from it must be the only one and must link to the project's uuid.
        val p = server.table("projects").single { it["name"] == "Rénovation mairie" }
        assertEquals(p["uuid"], (server.table("conversations").single()["linked"] as Map<*, *>)["uuid"])
    }
}
