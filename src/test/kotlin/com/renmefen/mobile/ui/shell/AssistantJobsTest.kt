/*
 * Drives the app's assistant features end to end through Compose semantics, checking both the
 * screens and the rows left in the shared StandIn server's tables. Each test seeds server rows
 * first, then starts the app through `ui`, and then clicks, types or feeds speech results. Between
 * steps it waits on either the UI tree or a server table, so the order is fixed: seed, start, act,
 * wait, assert. Small helpers open the assistant panel, send a question, scroll any lazy list to a
 * text, and insert instructions, reviews and mails with the fields the assertions later read.
 */
package com.renmefen.mobile.ui.shell

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Jobs of the assistant (Jules), from the app's start against the stand-in. Tests that type into a dialog run at the
 * default screen size: a text field in a dialog freezes Robolectric when the size is set (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AssistantJobsTest {
    /**
     * JUnit builds a new class instance for every test method, so this initializer resets the
     * shared server before each test and no rows carry over between tests.
     */
    private val server = StandIn.shared.also { it.reset() }

    /**
     * The `get:` target puts the annotation on the property getter, where JUnit looks for rules;
     * an empty compose rule launches no activity of its own.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun openJules() {
        val fab = hasContentDescription("Jules (appui long : recherche)")
        // The floating button may not be composed yet right after start, and `onNode` fails at
        // once on a missing node, so the lookup waits up to ten seconds first.
        rule.waitUntil(10_000) { rule.onAllNodes(fab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(fab).performClick()
        // The panel counts as open once its input placeholder is on screen.
        ui.waitFor("Demandez à Jules…")
    }

    /** Scrolls whichever lazy list holds [text] until it is composed. */
    private fun scrollTo(text: String) = rule.waitUntil(15_000) {
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        // Lists that do not hold the text throw from `performScrollToNode`; `runCatching` swallows
        // those failures so each pass tries every scrollable list, and the outer wait repeats
        // passes until the text is composed or fifteen seconds pass.
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun clickInList(text: String) {
        scrollTo(text)
        ui.click(text)
    }

    private fun ask(text: String) {
        // The input is found by its placeholder; once text is typed the placeholder is gone, so
        // the send step below finds the same field by the typed text instead.
        rule.onNode(hasSetTextAction() and hasText("Demandez à Jules…")).performTextInput(text)
        rule.onNode(hasSetTextAction() and hasText(text)).performImeAction()
    }

    @Test
    fun chatsWithTheScreensContextConfirmsAProposalAndUndoesItFromTheJournal() {
        // Seeds a canned reply carrying a `create_ticket` proposal. The question asked below
        // contains its `when` word, `fuite`.
        server.insert("ai_answers", mapOf("when" to "fuite", "reply" to "Je peux ouvrir ce ticket.",
            "propose" to mapOf("action" to "create_ticket", "label" to "Créer le ticket Fuite", "table" to "tickets",
                "row" to mapOf("subject" to "Fuite au 2e", "status" to "open"))))
        ui.start()
        ui.openFromMore("Tickets")
        openJules()
        ask("Signale la fuite du 2e")
        ui.waitFor("Je peux ouvrir ce ticket.")
        // The first user message's metadata carries the context of the screen that was open when
        // the question was asked, here the Tickets module.
        val said = server.table("ai_messages").first { it["role"] == "user" }
        assertEquals("ticketing", ((said["metadata"] as Map<*, *>)["context"] as Map<*, *>)["module"])
        ui.click("Confirmer")
        ui.waitFor("Fait : Créer le ticket Fuite.")
        // Confirming creates the proposed row with the status given in the proposal.
        assertEquals("open", server.find("tickets", "subject", "Fuite au 2e")?.get("status"))

        // Opens today's journal entry and undoes the action. The wait below passes only once the
        // created ticket row is gone.
        ui.click("Fait aujourd'hui", substring = true)
        ui.click("Annuler")
        ui.click("Annuler l'action")
        rule.waitUntil(10_000) { server.find("tickets", "subject", "Fuite au 2e") == null }
    }

    @Test
    fun resumesAnEarlierConversationFromTheHistory() {
        // Two conversations with different `last_message_at` values; opening the panel is expected
        // to show the more recent one before the history is used to reach the older one.
        val old = server.insert("ai_conversations", mapOf("user_id" to 1, "title" to "Relances de novembre", "last_message_at" to "2026-11-02T10:00:00Z"))
        server.insert("ai_messages", mapOf("conversation_id" to old["id"], "role" to "assistant", "content" to "Trois relances envoyées."))
        val recent = server.insert("ai_conversations", mapOf("user_id" to 1, "title" to "Planning", "last_message_at" to "2026-12-15T10:00:00Z"))
        server.insert("ai_messages", mapOf("conversation_id" to recent["id"], "role" to "assistant", "content" to "Planning prêt."))
        ui.start()
        openJules()
        ui.waitFor("Planning prêt.")
        ui.click("Historique")
        ui.click("Relances de novembre")
        ui.waitFor("Trois relances envoyées.")
    }

    @Test
    fun opensTheScreenAndThePrefilledCreateFormThatAReplyNames() {
        // The first reply navigates to ticket 1. The text awaited afterwards must come from that
        // ticket's seeded data, not from this test.
        server.insert("ai_answers", mapOf("when" to "imprimante", "reply" to "Voici le ticket.",
            "navigate" to mapOf("path" to "/admin/tickets/1", "label" to "Ouvrir le ticket")))
        server.insert("ai_answers", mapOf("when" to "nouveau", "reply" to "Je prépare le ticket.",
            "actions" to listOf(mapOf("action" to "navigate_and_fill", "url" to "/admin/tickets/create", "label" to "Nouveau ticket",
                "fields" to listOf(mapOf("name" to "subject", "value" to "Badge perdu"))))))
        ui.start()
        openJules()
        ask("Où en est l'imprimante ?")
        ui.waitFor("Bourrage papier permanent")
        // The panel is opened again before the second question, after the navigation step above.
        openJules()
        ask("Un nouveau ticket pour mon badge")
        // The `navigate_and_fill` action opens the create form with `subject` prefilled, so the
        // test waits for that value to appear.
        ui.click("Nouveau ticket")
        ui.waitFor("Badge perdu")
    }

    @Test
    fun findsARecordFromTheSearchTabAndOpensIt() {
        ui.start()
        openJules()
        ui.click("Recherche")
        // A partial word is enough for the search tab to list the seeded ticket whose title
        // contains it.
        rule.onNode(hasSetTextAction() and hasText("Affaire, client, document, ticket…")).performTextInput("imprim")
        ui.click("Imprimante hors service")
        ui.waitFor("Bourrage papier permanent")
    }

    /**
     * The density-only qualifier replaces the class's fixed screen size; this test types into a
     * dialog, which the class comment says must run at the default size.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun forgetsAMemoryAndErasesTheConversationHistory() {
        server.insert("ai_conversations", mapOf("user_id" to 1, "title" to "Devis"))
        server.insert("ai_memories", mapOf("id" to 7, "user_id" to 1, "scope" to "user", "kind_label" to "Préférence",
            "content" to "Préfère les devis en PDF", "can_delete" to true))
        ui.start()
        ui.openFromMore("Ce que Jules retient")
        ui.waitFor("Préfère les devis en PDF")
        // At this size the floating button lies over the row's button: the click goes through semantics.
        rule.onNode(hasText("Oublier") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // After the first click a confirmation shows a second "Oublier" button; the last matching
        // node is taken as the dialog's.
        rule.onAllNodes(hasText("Oublier") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { server.table("ai_memories").isEmpty() }
        // The confirmation text may sit below the fold of a lazy list, so it is scrolled to rather
        // than just awaited.
        scrollTo("Souvenir oublié.")

        clickInList("Effacer l'historique")
        // The erase dialog asks for the word SUPPRIMER, typed into the field whose placeholder
        // shows it, before "Tout effacer" takes effect.
        rule.onNode(hasSetTextAction() and hasText("SUPPRIMER")).performTextInput("SUPPRIMER")
        ui.click("Tout effacer")
        rule.waitUntil(10_000) { server.table("ai_conversations").isEmpty() }
        scrollTo("Historique effacé.")

    }

    /**
     * Inserts an inbox mail with a fixed sender; only the subject and receipt time vary, and those
     * are what instruction conditions and since-dates filter on.
     */
    private fun mail(subject: String, receivedAt: String) = server.insert("mails", mapOf("subject" to subject,
        "from_email" to "compta@fournisseur.test", "received_at" to receivedAt, "folder" to "inbox"))

    @Test
    fun draftsAStandingInstructionFromTextTriesItAndCreatesIt() {
        mail("Facture 2026-118", "2026-12-10T09:00:00Z")
        mail("Réunion de chantier", "2026-12-11T09:00:00Z")
        ui.start()
        ui.openFromMore("Consignes de Jules")
        ui.click("Nouvelle consigne")
        ui.field("Que doit faire Jules ?").performTextInput("Classe les mails « Facture » dans Compta.")
        ui.click("Reformuler")
        // "Reformuler" turns the free text into structured fields; the "Objet" label appears once
        // a subject condition has been drafted.
        ui.waitFor("Objet")
        clickInList("Essayer")
        // The trial run lists the matching mail, which has "Facture" in its subject, and not the
        // meeting mail.
        ui.waitFor("Facture 2026-118")
        clickInList("Enregistrer")
        ui.waitFor("Classe les mails « Facture » dans Compta")
        val saved = server.table("ai_instructions").single()
        // The saved instruction keeps the subject keyword drafted from the text as a one-item list
        // and is stored active.
        assertEquals(listOf("Facture"), (saved["conditions"] as Map<*, *>)["subject_contains"])
        assertEquals("active", saved["status"])
    }

    /**
     * Seeds instruction `ins-1` at version 2, with its two versions listed newest first and one
     * finished run. `review()` and the backfill test refer to this uuid.
     */
    private fun instruction(): Map<String, Any?> = server.insert("ai_instructions", mapOf("uuid" to "ins-1", "user_id" to 1,
        "scope" to "mine", "module" to "communication", "trigger" to "mail_received", "status" to "active",
        "conditions" to mapOf("subject_contains" to listOf("Facture")), "title" to "Factures fournisseurs",
        "instruction" to "Classe les factures dans Compta.", "allowed_actions" to listOf("classify"), "version" to 2,
        "versions" to mutableListOf(mapOf("version" to 2, "title" to "Factures fournisseurs"), mapOf("version" to 1, "title" to "Factures")),
        "runs" to mutableListOf(mapOf("id" to 1, "status" to "done", "status_label" to "Appliquée", "mail_subject" to "Facture 2026-101"))))

    @Test
    fun editsSuspendsAndReactivatesAnInstructionShowingItsVersionsAndRuns() {
        instruction()
        ui.start()
        ui.openFromMore("Consignes de Jules")
        ui.click("Ouvrir")
        ui.waitFor("v1 · Factures")
        scrollTo("Facture 2026-101")
        clickInList("Suspendre")
        // "Suspendre" opens a confirmation whose button is the last node with that text.
        rule.onAllNodes(hasText("Suspendre") and hasClickAction()).onLast().performClick()
        ui.click("Réactiver")
        rule.waitUntil(10_000) { server.find("ai_instructions", "uuid", "ins-1")?.get("status") == "active" }
        // `server.log` holds request lines, so this checks that the suspend call was really sent
        // before the reactivation.
        assertTrue("POST /api/v1/mobile/ai/instructions/ins-1/suspend" in server.log)
        ui.waitFor("Suspendre")

        ui.click("Modifier")
        ui.waitFor("Titre")
        ui.field("Titre").performTextClearance()
        ui.field("Titre").performTextInput("Factures à classer")
        clickInList("Enregistrer")
        rule.waitUntil(10_000) { server.find("ai_instructions", "uuid", "ins-1")?.get("title") == "Factures à classer" }
        // Saving the edit raises the version from the seeded 2 to 3. The expected value is written
        // as a Long because `assertEquals` compares boxed values, and an Int 3 does not equal a
        // Long 3.
        assertEquals(3L, server.find("ai_instructions", "uuid", "ins-1")?.get("version"))
    }

    /**
     * Inserts a pending review of instruction `ins-1` in batch `lot-1`, with one field change
     * whose before and after values the detail screen shows joined by an arrow.
     */
    private fun review(uuid: String, subject: String) = server.insert("ai_reviews", mapOf("uuid" to uuid, "user_id" to 1,
        "instruction_uuid" to "ins-1", "batch" to "lot-1", "status" to "pending", "mail" to mapOf("subject" to subject),
        "diff" to listOf(mapOf("object" to "Mail", "field" to "Dossier", "before" to "Boîte de réception", "after" to "Compta", "kind" to "change"))))

    /**
     * Density only, so the class's screen size is dropped: the reject step types a note into a
     * dialog.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun approvesRejectsWithANoteAndApprovesManyProposalsThenSeesTheOverview() {
        instruction()
        listOf("rv-1" to "Facture 2026-101", "rv-2" to "Facture 2026-102", "rv-3" to "Facture 2026-103", "rv-4" to "Facture 2026-104")
            .forEach { (u, s) -> review(u, s) }
        ui.start()
        ui.openFromMore("Consignes de Jules")
        ui.click("Ouvrir")
        clickInList("Contrôler les mails déjà reçus")
        ui.click("Facture 2026-101")
        ui.waitFor("Boîte de réception → Compta")
        ui.click("Valider")
        rule.waitUntil(10_000) { server.find("ai_reviews", "uuid", "rv-1")?.get("status") == "approved" }
        rule.onNodeWithContentDescription("Retour").performClick()

        ui.click("Facture 2026-102")
        ui.click("Rejeter")
        ui.field("Note").performTextInput("Pas une facture")
        // The note dialog has its own "Rejeter" button, taken as the last match.
        rule.onAllNodes(hasText("Rejeter") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { server.find("ai_reviews", "uuid", "rv-2")?.get("decision_note") == "Pas une facture" }
        rule.onNodeWithContentDescription("Retour").performClick()

        ui.waitFor("Facture 2026-103")
        // The first and last toggleable rows are selected. The test relies on these being the two
        // reviews still pending, so that after "Décider" no review in the table stays pending.
        rule.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performClick()
        scrollTo("Facture 2026-104")
        rule.onAllNodes(androidx.compose.ui.test.isToggleable()).onLast().performClick()
        ui.click("Décider")
        rule.waitUntil(10_000) { server.table("ai_reviews").all { it["status"] != "pending" } }

        // Two back steps return from the review list and the instruction to the instructions
        // screen, where "Contrôles" opens the overview that shows the rejection note.
        rule.onNodeWithContentDescription("Retour").performClick()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Retour").performClick()
        clickInList("Contrôles")
        ui.waitFor("Pas une facture", substring = true)
    }

    @Test
    fun asksAboutAMailFromTheMailsJulesCard() {
        server.insert("ai_answers", mapOf("when" to "résume", "reply" to "Le fournisseur relance la facture 118."))
        ui.start()
        // What the mail screen's Jules card posts (MailDetailScreen, MailQuickPane).
        JulesMailBus.ask(JulesMailFocus(42, "mail-42", "Relance facture 118", "De : compta@fournisseur.test"), "Résume ce mail")
        ui.waitFor("Sur le mail : Relance facture 118")
        ui.waitFor("Le fournisseur relance la facture 118.")
        val ctx = (server.table("ai_messages").first { it["role"] == "user" }["metadata"] as Map<*, *>)["context"] as Map<*, *>
        assertEquals("inbound_mail", ctx["type"])
        // Written as a Long for the same boxed-equality reason as the version check.
        assertEquals(42L, ctx["id"])
    }

    /** The device's recognizer hears [text] (SpeechRecognizer is the device boundary, shadowed by Robolectric). */
    private fun heard(text: String) {
        // A recognizer exists only once listening has started, so the wait makes sure there is one
        // to receive the results.
        rule.waitUntil(10_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.95f))
        }
        // Recognition callbacks are delivered on the main thread, as a real recognizer would
        // deliver them.
        rule.runOnUiThread { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results) }
    }

    @Test
    fun talksHandsFreeHearsTheReplyAndConfirmsByVoice() {
        server.insert("ai_answers", mapOf("when" to "fuite", "reply" to "Je peux ouvrir ce ticket.",
            "propose" to mapOf("action" to "create_ticket", "label" to "Créer le ticket Fuite", "table" to "tickets",
                "row" to mapOf("subject" to "Fuite au 2e", "status" to "open"))))
        // Listening needs the microphone permission and at least one resolvable recognition
        // service, and speech needs a French language and voice. All four are registered before
        // start.
        shadowOf(ui.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(ui.app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } })
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        ShadowTextToSpeech.addVoice(Voice("fr-fr-x-local", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ui.start()
        // Long press opens the search tab (no listening at opening); the Jules tab, then the microphone.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Jules (appui long : recherche)")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Jules (appui long : recherche)")).performTouchInput { longClick() }
        ui.click("Jules")
        rule.onNode(hasContentDescription("Parler à Jules") and hasClickAction()).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not finish engine setup by itself, so the init callback is fired by hand
        // with SUCCESS before anything is spoken.
        rule.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }

        heard("Signale la fuite du 2e")
        ui.waitFor("Je peux ouvrir ce ticket.")
        // Read aloud: the reply, then the spoken question; the end of speech opens the microphone for « oui ».
        rule.waitUntil(10_000) { tts.spokenTextList.any { "ouvrir ce ticket" in it } && tts.spokenTextList.any { "Je confirme" in it } }
        // The utterance id is built as `jules-` plus the count of spoken texts; with the reply and
        // the question spoken, that is `jules-2`, the id of the last utterance, whose end opens
        // the microphone.
        rule.runOnUiThread { tts.utteranceProgressListener.onDone("jules-${tts.spokenTextList.size}") }
        heard("oui")
        rule.waitUntil(10_000) { server.find("tickets", "subject", "Fuite au 2e") != null }
        // The journal row records that the action was confirmed by voice.
        assertEquals("voice", server.table("ai_journal").single()["via"])
    }

    @Test
    fun fillsTheFormThatTheOpenScreenDeclares() {
        server.insert("ai_answers", mapOf("when" to "badge", "reply" to "Je remplis le ticket.",
            "actions" to listOf(mapOf("action" to "fill_form", "label" to "Remplir le ticket",
                "fields" to listOf(mapOf("name" to "subject", "value" to "Badge perdu"), mapOf("name" to "priority", "value" to "high"))))))
        ui.start()
        ui.openFromMore("Tickets")
        ui.click("Nouveau ticket")
        // The form's own button opens the panel with the form's declared fields in context, so a
        // `fill_form` reply can set them.
        rule.onNode(hasContentDescription("Demander à Jules de remplir ce formulaire")).performClick()
        ui.waitFor("Demandez à Jules…")
        ask("J'ai perdu mon badge")
        // The subject field is known filled once an editable node holds the proposed value.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("Badge perdu")).fetchSemanticsNodes().isNotEmpty() }
    }

    // The since-date comes from a date then a time picker: the backfill is driven one level down, through the repositories.
    @Test
    fun estimatesThenBackfillsAnInstructionOverTheMailsSinceADate() = runBlocking {
        instruction()
        mail("Facture 2026-090", "2026-11-20T09:00:00Z")
        mail("Facture 2026-118", "2026-12-10T09:00:00Z")
        mail("Réunion de chantier", "2026-12-11T09:00:00Z")
        val session = ui.signIn()
        val repo = JulesInstructionsRepository(session)
        // Of the three mails, one predates the since-date and one lacks "Facture" in its subject,
        // leaving an estimate of one mail.
        assertEquals(1, repo.backfillEstimateFor("ins-1", "2026-12-01T00:00:00Z").mails)
        repo.backfill("ins-1", "2026-12-01T00:00:00Z")
        // The backfill leaves one pending review per matching mail, so the list holds only the
        // later invoice.
        val pending = JulesReviewsRepository(session).list("ins-1", "pending").items.orEmpty()
        assertEquals(listOf("Facture 2026-118"), pending.map { it.mail?.subject })
    }

    @Test
    fun withoutJulesAccessTheButtonOffersSearchOnly() {
        // Narrowing the seeded user's permissions before start removes access to the assistant, so
        // the floating button is labelled for search only.
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("ticketing.*")
        ui.start()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Recherche")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Recherche")).performClick()
        ui.waitFor("Affaire, client, document, ticket…")
        assertTrue(rule.onAllNodes(hasText("Jules") and hasClickAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aProposalAlreadyDealtWithElsewhereShowsTheServersRefusal() {
        server.insert("ai_answers", mapOf("when" to "fuite", "reply" to "Je peux ouvrir ce ticket.",
            "propose" to mapOf("action" to "create_ticket", "label" to "Créer le ticket Fuite", "table" to "tickets",
                "row" to mapOf("subject" to "Fuite au 2e"))))
        ui.start()
        openJules()
        ask("Signale la fuite")
        ui.waitFor("Je peux ouvrir ce ticket.")
        // Marks the proposal as already confirmed on the server, so the app's confirm call must be
        // refused and no ticket created.
        server.table("ai_proposals").single()["status"] = "confirmed"
        ui.click("Confirmer")
        ui.waitFor("Cette proposition a déjà été traitée.")
        assertTrue(server.find("tickets", "subject", "Fuite au 2e") == null)
    }

    /**
     * Opens the review list of the first instruction on the instructions screen.
     */
    private fun openReviews() {
        ui.start()
        ui.openFromMore("Consignes de Jules")
        ui.click("Ouvrir")
        clickInList("Contrôler les mails déjà reçus")
    }

    @Test
    fun anInstructionsReviewShowsAsACardThatOpensIt() {
        instruction()
        // The row returned by `insert` is changed after insertion, and the card is expected to
        // show the new summary, so the change reaches the served row.
        review("rv-1", "Facture 2026-101")["summary"] = "À classer dans Compta"
        openReviews()
        ui.waitFor("À classer dans Compta")
        ui.waitFor("À revoir")
        ui.click("Facture 2026-101")
        ui.waitFor("Boîte de réception → Compta")
    }

    @Test
    fun filtersAnInstructionsReviewsByStatus() {
        instruction()
        review("rv-1", "Facture 2026-101")
        // One pending and one rejected review; the chip label carries the count per status, here
        // one rejected.
        review("rv-2", "Facture 2026-102")["status"] = "rejected"
        openReviews()
        ui.waitFor("Facture 2026-101")
        ui.click("Refusée (1)")
        ui.waitFor("Facture 2026-102")
        // Under the rejected filter the pending review must no longer be composed.
        assertTrue(rule.onAllNodes(hasText("Facture 2026-101")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theReviewsOverviewShowsEachBatchAndOpensItsInstructionsReviews() {
        instruction()
        review("rv-1", "Facture 2026-101")
        review("rv-2", "Facture 2026-102")
        ui.start()
        ui.openFromMore("Consignes de Jules")
        ui.click("Contrôles")
        // The overview groups reviews by batch; both seeded reviews share `lot-1` and are pending,
        // giving two in total and two to review.
        ui.waitFor("2 au total · À revoir : 2")
        ui.click("Factures fournisseurs")
        ui.waitFor("Facture 2026-102")
    }
}
