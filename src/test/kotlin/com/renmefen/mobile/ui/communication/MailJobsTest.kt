package com.renmefen.mobile.ui.communication

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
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
 * The mail jobs, from "Plus" → "Boîte mail", against the stand-in. No screen size in the qualifiers: with one, a text
 * field in a dialog or sheet never lets Compose idle under Robolectric (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "xhdpi")
class MailJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private lateinit var devis: Row

    init {
        server.find("users", "id", "1")!!["permissions"] = listOf("communication.view")
        server.insert("mail_folders", mapOf("id" to 1L, "name" to "INBOX"))
        server.insert("mail_folders", mapOf("id" to 2L, "name" to "Chantiers"))
        // The only unread mail, and the only one with a full text body, which the opened mail
        // shows.
        devis = server.insert("mails", mapOf("subject" to "Devis toiture", "from_name" to "Client Dupont", "from_email" to "dupont@exemple.fr",
            "excerpt" to "Merci pour le devis", "text" to "Merci pour le devis, nous validons.", "folder" to "INBOX", "is_read" to false,
            "received_at" to "2026-12-15T09:00:00+01:00"))
        server.insert("mails", mapOf("subject" to "Planning semaine", "from_name" to "Hugo Bernard", "from_email" to "hugo@demo.test",
            "excerpt" to "Voici le planning", "folder" to "Chantiers", "is_read" to true, "received_at" to "2026-12-14T09:00:00+01:00"))
    }

    /**
     * Polls for up to ten seconds until no node contains the text, even as a substring. waitUntil
     * throws on timeout, so each call also asserts that the text disappeared.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun openInbox() {
        ui.start(); ui.openFromMore("Boîte mail")
        // The counter matches the seed, one unread mail out of two, so waiting for it proves the
        // list loaded both seeded rows before any test acts.
        ui.waitFor("1 non lu(s) sur 2")
    }

    /** Ouvre le mail « Devis toiture » et fait venir [button], au bas de la fiche, dans l'écran. */
    private fun openDevisDownTo(button: String) {
        openInbox()
        ui.click("Devis toiture", substring = true)
        ui.waitFor("Client Dupont <dupont@exemple.fr>")
        // The action buttons sit at the bottom of a scrolling detail. The first node with a
        // scroll-to-index action is scrolled until a node with the exact button text is composed,
        // because a click cannot reach an item that a lazy list has not laid out.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(button))
        ui.click(button)
    }

    private fun openMenu(item: String) {
        rule.onNodeWithContentDescription("Plus d'actions").performClick()
        ui.click(item)
    }

    /**
     * The folder chip hides the unread mail, and "Tous (2)" brings both mails back. The first "Non
     * lus" click keeps only the unread one, and the second click turns that filter off again, so
     * the search then runs over both mails and alone has to hide the unread one.
     */
    @Test fun readsTheInboxByFolderUnreadAndSearchThenSyncs() {
        openInbox()
        ui.click("Chantiers (1)")
        gone("Devis toiture")
        ui.click("Tous (2)")
        ui.click("Non lus")
        gone("Planning semaine")
        ui.waitFor("Devis toiture", substring = true)
        ui.click("Non lus")
        ui.field("Rechercher (objet, expéditeur, texte)…").performTextInput("planning")
        gone("Devis toiture")
        rule.onNodeWithContentDescription("Relever les comptes").performClick()
        rule.waitUntil(5_000) { "POST /api/v1/mobile/communication/sync" in server.log }
    }

    @Test fun opensAMailWhichIsMarkedReadThenMarksItUnread() {
        openInbox()
        ui.click("Devis toiture", substring = true)
        ui.waitFor("Client Dupont <dupont@exemple.fr>")
        // Opening the mail is all it takes to mark it read. The test waits on the row map, not on
        // the screen.
        rule.waitUntil(5_000) { devis["is_read"] == true }
        rule.onNodeWithContentDescription("Marquer non lu").performClick()
        rule.waitUntil(5_000) { devis["is_read"] == false }
    }

    @Test fun repliesToAMailWhichLeavesADraftToValidate() {
        openInbox()
        ui.click("Devis toiture", substring = true)
        ui.click("Répondre")
        ui.field("Message").performTextInput("Merci, à bientôt.")
        ui.click("Envoyer")
        // Waits for any draft to appear. single() then also fails if the reply left more than one.
        rule.waitUntil(10_000) { server.table("mail_drafts").isNotEmpty() }
        val d = server.table("mail_drafts").single()
        assertEquals("dupont@exemple.fr", d["to_address"]); assertEquals(devis["uuid"], d["reply_to_uuid"])
        // Only the start of body_text is compared, so text that the app appends after the typed
        // message does not fail the test.
        assertEquals(true, (d["body_text"] as String).startsWith("Merci, à bientôt."))
    }

    @Test fun approvesAnAiDraft() {
        server.insert("mail_drafts", mapOf("to_address" to "dupont@exemple.fr", "subject" to "Re: Devis toiture", "body_text" to "Bonjour, merci.",
            "reason" to "Réponse proposée par l'IA", "status" to "pending", "created_at" to "2026-12-15T10:00:00+01:00"))
        openInbox()
        openMenu("Brouillons à valider")
        ui.click("Re: Devis toiture", substring = true)
        ui.click("Envoyer maintenant")
        ui.click("Envoyer")
        rule.waitUntil(10_000) { server.table("mail_drafts").single()["status"] == "sent" }
    }

    // Un brouillon refusé quitte la feuille et la liste des brouillons en attente : il ne peut plus être envoyé.
    @Test fun rejectsAnAiDraftWhichLeavesThePendingList() {
        server.insert("mail_drafts", mapOf("to_address" to "dupont@exemple.fr", "subject" to "Re: Devis toiture", "body_text" to "Bonjour, merci.",
            "reason" to "Réponse proposée par l'IA", "status" to "pending", "created_at" to "2026-12-15T10:00:00+01:00"))
        openInbox()
        openMenu("Brouillons à valider")
        ui.click("Re: Devis toiture", substring = true)
        ui.click("Refuser")
        // "Refuser" matches more than one clickable node once the first click lands. The last
        // match in the semantics tree is the one pressed to complete the refusal.
        rule.onAllNodes(hasText("Refuser") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { server.table("mail_drafts").single()["status"] == "rejected" }
        gone("Envoyer maintenant")
        gone("Re: Devis toiture")
    }

    @Test fun managesMailAccounts() {
        server.insert("mail_accounts", mapOf("id" to 1L, "name" to "Contact", "email" to "contact@demo.test", "is_active" to true, "is_default" to true))
        openInbox()
        openMenu("Comptes e-mail")
        ui.waitFor("contact@demo.test")
        // onNode fails unless exactly one toggleable node exists, so this also checks that the
        // single seeded account shows a single switch.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { server.find("mail_accounts", "id", "1")!!["is_active"] == false }
    }

    @Test fun showsACampaignsStats() {
        // The numbers come from the nested stats map: 85 opened at a 42.5 rate must show as "85 ·
        // 42,5 %", with a French decimal comma.
        server.insert("campaigns", mapOf("name" to "Lettre de décembre", "subject" to "Nos vœux", "status" to "sent", "recipients" to 200,
            "open_rate" to 42.5, "stats" to mapOf("recipients" to 200, "sent" to 198, "opened" to 85, "open_rate" to 42.5, "unsubscribed" to 2)))
        openInbox()
        openMenu("Campagnes")
        ui.click("Lettre de décembre")
        ui.waitFor("Désinscriptions")
        ui.waitFor("85 · 42,5 %")
    }

    @Test fun sendsAnAiSuggestedReply() {
        // Set on the mail row before the app starts. The waitFor below expects the proposed reply
        // to carry this exact text.
        devis["suggested_reply"] = "Bonjour, merci pour votre validation."
        openInbox()
        ui.click("Devis toiture", substring = true)
        ui.click("Réponse IA")
        ui.click("Proposer une réponse")
        ui.waitFor("Bonjour, merci pour votre validation.")
        // Invokes the node's OnClick semantics action directly instead of injecting a touch, and
        // takes the last "Envoyer" in tree order.
        rule.onAllNodes(hasText("Envoyer") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { server.table("mail_drafts").isNotEmpty() }
        val d = server.table("mail_drafts").single()
        assertEquals("Bonjour, merci pour votre validation.", d["body_text"]); assertEquals(devis["uuid"], d["reply_to_uuid"])
    }

    @Test fun filesAMailByHand() {
        openDevisDownTo("Classer…")
        ui.waitFor("Classer l'e-mail")
        ui.click("Chantiers")
        // Filing is checked on the held row map, whose folder must switch from INBOX.
        rule.waitUntil(10_000) { devis["folder"] == "Chantiers" }
    }

    @Test fun filesAMailWithAi() {
        // Seeds the folder that the AI filing is expected to pick, which the wait below checks
        // against the row.
        devis["ai_folder"] = "Chantiers"
        openDevisDownTo("Classer…")
        ui.click("Classer avec l'IA")
        rule.waitUntil(10_000) { devis["folder"] == "Chantiers" }
    }

    @Test fun linksAMailToACustomerThenUnlinksIt() {
        openDevisDownTo("Rattacher…")
        ui.click("Durand Bâtiment")
        ui.waitFor("RATTACHÉ À")
        // Linking must leave exactly one link on the row, whose label is the chosen customer's
        // name.
        assertEquals(listOf("Durand Bâtiment"), (devis["links"] as List<*>).map { (it as Map<*, *>)["label"] })
        rule.onNodeWithContentDescription("Desvincular").performSemanticsAction(SemanticsActions.OnClick)
        // The removal goes through a confirmation; the last clickable "Retirer" is the one that
        // confirms it.
        rule.onAllNodes(hasText("Retirer") and hasClickAction()).onLast().performClick()
        gone("RATTACHÉ À")
        // After unlinking the row holds an empty list, not null, since assertEquals compares it
        // with emptyList.
        assertEquals(emptyList<Any>(), devis["links"])
    }

    // Erreur serveur : sans suggestion de l'IA, la feuille le dit et rien n'est déposé.
    @Test fun anUnavailableAiReplyIsReported() {
        openInbox()
        ui.click("Devis toiture", substring = true)
        ui.click("Réponse IA")
        ui.click("Proposer une réponse")
        ui.waitFor("L'IA n'a pas pu proposer de réponse.")
        // No suggestion text was produced, so the last clickable "Envoyer" must stay disabled.
        rule.onAllNodes(hasText("Envoyer") and hasClickAction()).onLast().assertIsNotEnabled()
    }
}
