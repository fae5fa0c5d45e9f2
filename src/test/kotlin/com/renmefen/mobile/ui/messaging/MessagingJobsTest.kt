package com.renmefen.mobile.ui.messaging

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.Row
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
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
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private val camille = mapOf("id" to 1L, "name" to "Camille Martin")
    private val hugo = mapOf("id" to 2L, "name" to "Hugo Bernard")

    private fun conversation(fields: Map<String, Any?>, vararg said: String): Row {
        val c = server.insert("conversations", mapOf("is_archived" to false, "participants" to listOf(camille, hugo)) + fields)
        said.forEach { server.insert("messages", mapOf("conversation_uuid" to c["uuid"], "type" to "message", "content" to it,
            "sender" to hugo, "created_at" to "2026-12-15T09:00:00+01:00")) }
        return c
    }

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    init {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test", "password" to "x"))
    }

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
        rule.waitUntil(10_000) { server.table("messages").any { it["content"] == "Bonjour Hugo" } }
        ui.waitFor("Bonjour Hugo")
        assertEquals(c["uuid"], server.table("messages").last()["conversation_uuid"])
        rule.waitUntil(5_000) { server.log.contains("POST /api/v1/mobile/messaging/conversations/${c["uuid"]}/read") }
    }

    // Opening a conversation from the "new conversation" or "projects & affaires" sheet does not reliably reach the
    // conversation screen under Robolectric (the sheet's action runs, the screen stays on the list), so these two jobs
    // are driven one level down, through the repository the sheets call.
    @Test fun startsADirectConversationThenArchivesIt() = runBlocking {
        val repo = MessagingRepository(ui.signIn())
        val c = repo.direct(repo.users("hugo").single().id)
        assertEquals("Hugo Bernard", conversationTitle(c))
        assertEquals(c.uuid, repo.direct(2L).uuid)
        repo.archive(c.uuid)
        assertEquals(emptyList<String>(), repo.conversations().conversations.map { it.uuid })
        assertEquals(listOf(c.uuid), repo.conversations(archived = true).conversations.map { it.uuid })
    }

    @Test fun opensTheConversationOfAProject() = runBlocking {
        val repo = MessagingRepository(ui.signIn())
        val p = repo.linked("projects").single { it.name == "Rénovation mairie" }
        val c = repo.openLinked("project", p.uuid)
        assertEquals(p.uuid, c.linked?.uuid)
        assertEquals(c.uuid, repo.linked("projects").single { it.uuid == p.uuid }.conversationUuid)
    }
}
