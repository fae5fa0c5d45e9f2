/*
 * Drives the HR, payslip, document, personal-information and announcement screens from app start.
 * Each test seeds or edits rows in the shared StandIn server, acts through AppDriver and the
 * Compose rule, then checks the server's rows or the intents Robolectric recorded. The server is
 * reset while each test instance is built, before the rule and driver exist. Directory tests write
 * user 1's permissions before start, since the RH entry is expected only with hr.view. Files
 * handed to an external viewer are checked through viewed(), which waits for the ACTION_VIEW
 * intent and maps its URI back to a file in the app's cache directory.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.personalinfo.PersonalInfoLogic
import com.renmefen.mobile.ui.personalinfo.PersonalInfoRepository
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.Lifecycle
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The HR jobs, driven from the app's start against the stand-in. No screen size in the qualifiers: with one, a text
 * field inside a dialog never lets Compose idle under Robolectric (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "xhdpi")
class HrJobsTest {
    /**
     * Field initialisers run in declaration order, so the reset happens before AppDriver is built
     * on the rule.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun grant(vararg permissions: String) {
        // Replaces the whole permissions list of the users row whose id is "1"; the !! fails the
        // test at once if that row is missing. Each caller does this before ui.start.
        server.find("users", "id", "1")!!["permissions"] = permissions.toList()
    }

    @Test fun searchesTheDirectoryAndApprovesAnEmployeesPendingLeave() {
        grant("hr.view", "hr.manage")
        ui.start(); ui.openFromMore("RH")
        // The seeded directory holds two employees; typing the search text must narrow the count
        // to one before the row is clicked.
        ui.waitFor("2 employé(s)")
        ui.field("Rechercher (nom, matricule, e-mail)…").performTextInput("Hugo")
        ui.waitFor("1 employé(s)")
        ui.click("Hugo Bernard")
        ui.waitFor("Informations")
        // The approve button lies below the fold of a lazy list, so the single scrollable node
        // scrolls it into composition first; onNode fails if more than one node has a
        // scroll-to-index action.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Approuver"))
        ui.click("Approuver")
        ui.click("Approuver ce congé ?")
        ui.waitFor("APPROUVÉ")
        // The decision must reach the server: leave 1 goes from pending to approved.
        assertEquals("approved", server.find("leaves", "id", "1")!!["status"])
    }

    @Test fun aLeaveDecisionTheServerRefusesShowsItsErrorInTheDialog() {
        grant("hr.view", "hr.manage")
        ui.start(); ui.openFromMore("RH")
        ui.field("Rechercher (nom, matricule, e-mail)…").performTextInput("Hugo")
        ui.waitFor("1 employé(s)")
        ui.click("Hugo Bernard")
        ui.waitFor("Informations")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Approuver"))
        ui.click("Approuver")
        // The leave is marked approved on the server after the dialog opens but before it is
        // confirmed, so the decision the app sends no longer applies and the test expects the
        // error text inside the dialog.
        server.find("leaves", "id", "1")!!["status"] = "approved"
        ui.click("Approuver ce congé ?")
        ui.waitFor("la demande n'a pas abouti", substring = true)
    }

    @Test fun callsAndMailsAnEmployeeFromTheTopOfTheirRecord() {
        grant("hr.view")
        ui.start(); ui.openFromMore("RH")
        ui.click("Camille Martin")
        ui.click("Appeler")
        // nextStartedActivity pops the oldest recorded intent, so each call consumes one: first
        // the dial intent, then the mail intent.
        assertEquals("tel:0123456789", shadowOf(ui.app).nextStartedActivity.data.toString())
        ui.click("E-mail")
        assertEquals("mailto:camille@demo.test", shadowOf(ui.app).nextStartedActivity.data.toString())
    }

    @Test fun approvesATeamExpenseNoteWithAnAmountAndComment() {
        // Expense note 1 is made pending and a notification with a review deep link is added, so
        // the test reaches the review screen through the notifications list.
        server.find("expense_reports", "id", "1")!!["status"] = "pending"
        server.insert("notifications", mapOf("channel" to "notification", "type" to "hr.expense.to_approve", "title" to "Note à valider",
            "body" to "Déplacement chantier Lyon", "is_read" to false, "deep_link" to "krm://expenses/review"))
        ui.start()
        rule.onNodeWithContentDescription("Notifications").performClick()
        ui.click("Note à valider")
        ui.waitFor("Déplacement chantier Lyon · Camille Martin")
        ui.click("Approuver")
        // Replacement overwrites the amount already in the field; performTextInput would append to
        // it instead.
        ui.field("Montant approuvé (€)").performTextReplacement("50")
        ui.field("Commentaire (facultatif)").performTextInput("Plafond repas")
        // Two clickable "Approuver" nodes exist at this point, the row's button and the dialog's,
        // so the match is limited to the one inside a dialog.
        rule.onNode(hasText("Approuver") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Once the only pending note is decided, the review list shows its empty text.
        ui.waitFor("Aucune note")
        val r = server.find("expense_reports", "id", "1")!!
        // The amount typed as "50" is stored as the Double 50.0, and the optional comment is kept
        // as typed.
        assertEquals("approved", r["status"]); assertEquals(50.0, r["approved_amount"]); assertEquals("Plafond repas", r["review_comment"])
    }

    @Test fun opensATeamExpenseNoteFromTheReview() {
        server.find("expense_reports", "id", "1")!!["status"] = "pending"
        server.insert("notifications", mapOf("channel" to "notification", "type" to "hr.expense.to_approve", "title" to "Note à valider",
            "is_read" to false, "deep_link" to "krm://expenses/review"))
        ui.start()
        rule.onNodeWithContentDescription("Notifications").performClick()
        ui.click("Note à valider")
        // "Voir" leads from the review row to the full note, whose reference and line text are
        // then expected.
        ui.click("Voir")
        ui.waitFor("NDF0001")
        ui.waitFor("Déjeuner équipe", substring = true)
    }

    /**
     * FileProvider keeps its roots per process, from the first test's data directory; each test has its own, so the
     * roots are forgotten before a test hands a file to a viewer.
     */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The file the app last handed to an external viewer, with its type. */
    private fun viewed(): Pair<java.io.File, String?> {
        // Assigned inside the wait lambda: waitUntil polls for up to 10 s, and the first non-null
        // intent is captured and consumed.
        lateinit var i: android.content.Intent
        rule.waitUntil(10_000) { shadowOf(ui.app).nextStartedActivity?.also { i = it } != null }
        assertEquals(android.content.Intent.ACTION_VIEW, i.action)
        // Keeps the URI path after its last "cache/" and resolves it against cacheDir, so a path
        // ending in cache/docs/a.pdf maps to cacheDir/docs/a.pdf.
        return java.io.File(ui.app.cacheDir, i.data!!.path!!.substringAfterLast("cache/")) to i.type
    }

    @Test fun opensAPayslipAsAPdfInAnExternalViewer() {
        // The mysilae module row is inserted before start; the test then opens the payslips entry.
        server.insert("modules", mapOf("code" to "mysilae", "name" to "Paie"))
        val app = ui.start(); ui.openFromMore("Bulletins de paie")
        ui.click("Bulletin de novembre 2026", substring = true)
        val (file, type) = viewed()
        assertEquals("application/pdf", type)
        // The viewer receives the exact bytes the server serves for the November payslip.
        assertEquals("%PDF-1.4 bulletin 2026-11", file.readText())
        // Back from the viewer, the PDF is purged.
        app.moveToState(Lifecycle.State.STARTED); app.moveToState(Lifecycle.State.RESUMED)
        // The file's removal is polled for up to 10 s after the RESUMED transition, not asserted
        // at once.
        rule.waitUntil(10_000) { !file.exists() }
    }

    @Test fun opensAnHrDocumentThroughTheSensitiveFileOpener() {
        ui.start(); ui.openFromMore("Mes documents")
        ui.click("Contrat de travail.pdf", substring = true)
        val (file, type) = viewed()
        assertEquals("application/pdf", type)
        assertEquals("%PDF-1.4 Contrat de travail.pdf", file.readText())
    }

    @Test fun requestsAnAddressCorrectionThenCancelsIt() {
        ui.start(); ui.openFromMore("Mes informations")
        ui.click("Adresse de résidence", substring = true)
        ui.field("Ville *").performTextReplacement("Villeurbanne")
        ui.click("Envoyer la demande")
        ui.waitFor("1 en attente")
        // single() fails on zero or several rows, so exactly one request must have been created.
        val r = server.table("personal_info_requests").single()
        // proposed is a nested map of the changed fields; only the edited city is checked.
        assertEquals("address", r["kind"]); assertEquals("Villeurbanne", (r["proposed"] as Map<*, *>)["city"])
        ui.click("Annuler la demande")
        ui.click("Confirmer")
        ui.waitFor("0 en attente")
        assertEquals("cancelled", r["status"])
    }

    /** The RIB comes from the file picker, which ends at its boundary here: driven through the repository. */
    @Test fun requestsABankChangeCarryingItsRib() = runBlocking {
        // The repository is built from what ui.signIn returns and called directly, bypassing the
        // screen.
        val repo = PersonalInfoRepository(ui.signIn())
        // The IBAN goes in lowercase with spaces and the BIC lowercase; the stored IBAN is
        // expected uppercase with no spaces.
        val (env, _) = repo.submitBank(PersonalInfoLogic.bankFields(mapOf("iban" to "fr76 3000 6000 0112 3456 7890 189", "bic" to "agrifrpp")),
            listOf(UploadFile("attachment", "rib.pdf", "%PDF".toByteArray(), "application/pdf")))
        // The row is found by the uuid in the envelope submitBank returns; both !! fail the test
        // if the request or row is absent.
        val r = server.find("personal_info_requests", "uuid", env.request!!.uuid)!!
        assertEquals("bank", r["kind"]); assertEquals(true, r["has_attachment"])
        assertEquals("FR7630006000011234567890189", (r["proposed"] as Map<*, *>)["iban"])
    }

    @Test fun cancelsAPendingBankRequestOnceTheIdentityIsConfirmed() {
        // insert returns the stored row, whose generated uuid builds the cancel path below and
        // whose status is checked at the end.
        val r = server.insert("personal_info_requests", mapOf("employee_uuid" to "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "kind" to "bank",
            "status" to "pending", "status_label" to "En attente", "proposed" to mapOf("iban" to "FR76"), "requested_at" to "2026-12-01T09:00:00+01:00"))
        // Listing the cancel path in step_up_routes makes the test expect an identity prompt
        // before the cancellation goes through.
        server.insert("step_up_routes", mapOf("path" to "api/v1/mobile/hr/personal-info/requests/${r["uuid"]}/cancel"))
        ui.start(); ui.openFromMore("Mes informations")
        ui.waitFor("Adresse de résidence")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Annuler la demande"))
        ui.click("Annuler la demande")
        ui.click("Confirmer")
        ui.waitFor("Confirmer votre identité")
        ui.field("Mot de passe").performTextInput("demo1234")
        // Two "Confirmer" nodes exist, the confirmation's and the identity dialog's, so the click
        // is limited to the dialog.
        rule.onNode(hasText("Confirmer") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        ui.waitFor("Aucune demande en attente")
        assertEquals("cancelled", r["status"])
    }

    @Test fun anAnnouncementWithoutReceiptIsMarkedReadOnOpening() {
        ui.start(); ui.openFromMore("Annonces")
        ui.click("Nouvelle mutuelle", substring = true)
        ui.waitFor("Le nouveau contrat de mutuelle prend effet le 1er janvier.")
        // The read record appears only after opening, so its arrival is polled rather than
        // asserted at once.
        rule.waitUntil(10_000) { server.table("announcement_reads").isNotEmpty() }
        assertEquals(null, server.table("announcement_reads").single()["acknowledged_at"])
        // With no receipt required, the acknowledge button must be absent: zero nodes carry its
        // text.
        assertEquals(0, rule.onAllNodes(hasText("J'ai pris connaissance")).fetchSemanticsNodes().size)
    }

    @Test fun opensABeforeReadAnnouncementByAcknowledgingItThenItsAttachment() {
        // before_read hides the body behind "Afficher l'annonce", and opening it must record the
        // acknowledgement before the body shows.
        server.insert("announcements", mapOf("title" to "Consignes sécurité", "body_text" to "Port du casque obligatoire sur chantier.",
            "pinned" to false, "published_at" to "2026-12-12T09:00:00+01:00", "receipt_mode" to "before_read",
            "attachments" to listOf(mapOf("id" to 1L, "name" to "consignes.pdf", "mime" to "application/pdf", "size" to 2048L))))
        ui.start(); ui.openFromMore("Annonces")
        ui.click("Consignes sécurité", substring = true)
        ui.click("Afficher l'annonce")
        ui.waitFor("Port du casque obligatoire sur chantier.")
        ui.waitFor("Accusé reçu", substring = true)
        // Exactly one read row has acknowledged_at set after the body is shown.
        assertEquals(1, server.table("announcement_reads").count { it["acknowledged_at"] != null })
        ui.click("consignes.pdf")
        val (file, type) = viewed()
        assertEquals("application/pdf", type)
        assertEquals("%PDF-1.4 consignes.pdf", file.readText())
    }

    @Test fun readsThePinnedAnnouncementFirstAndAcknowledgesIt() {
        ui.start(); ui.openFromMore("Annonces")
        ui.waitFor("2 non lues")
        // The top edges of both titles are collected in fetch order; equality with their sorted
        // copy requires that order to run down the screen.
        val titles = rule.onAllNodes(hasText("Fermeture de fin d'année", substring = true) or hasText("Nouvelle mutuelle", substring = true))
            .fetchSemanticsNodes().map { it.boundsInRoot.top }
        assertEquals(titles.sorted(), titles)
        ui.click("Fermeture de fin d'année", substring = true)
        ui.waitFor("Accusé requis")
        ui.click("J'ai pris connaissance")
        ui.waitFor("Accusé reçu", substring = true)
        assertEquals(1, server.table("announcement_reads").count { it["acknowledged_at"] != null })
    }

    @Test fun aRequiredAnnouncementIsConfirmedOnceItsAttachmentToReadIsOpened() {
        // Announcement 1 gets one must_read attachment, so its acknowledge button stays disabled
        // until that file is opened.
        server.find("announcements", "id", "1")!!["attachments"] =
            listOf(mapOf("id" to 1L, "name" to "planning.pdf", "mime" to "application/pdf", "size" to 2048L, "must_read" to true))
        ui.start(); ui.openFromMore("Annonces")
        ui.click("Fermeture de fin d'année", substring = true)
        ui.waitFor("J'ai pris connaissance")
        rule.onNode(hasText("J'ai pris connaissance") and hasClickAction()).assertIsNotEnabled()
        ui.click("planning.pdf")
        // Called only to wait for and consume the view intent; its file is not checked.
        viewed()
        ui.click("J'ai pris connaissance")
        ui.waitFor("Accusé reçu", substring = true)
        assertEquals(1, server.table("announcement_reads").count { it["acknowledged_at"] != null })
    }

    @Test fun withoutHrViewTheDirectoryIsNotOffered() {
        ui.start(); ui.click("Plus")
        ui.waitFor("Mes informations")
        // hasText matches whole text by default, so this counts nodes whose text is exactly "RH".
        assertEquals(0, rule.onAllNodes(hasText("RH")).fetchSemanticsNodes().size)
    }

    @Test fun aRejectionNeedsAReasonAndTheServersRefusalIsShown() {
        server.find("expense_reports", "id", "1")!!["status"] = "pending"
        server.insert("notifications", mapOf("channel" to "notification", "type" to "hr.expense.to_approve", "title" to "Note à valider",
            "is_read" to false, "deep_link" to "krm://expenses/review"))
        ui.start()
        rule.onNodeWithContentDescription("Notifications").performClick()
        ui.click("Note à valider")
        ui.click("Refuser")
        // The matcher is resolved again at each use, so the handle stays valid after the reason is
        // typed.
        val confirm = rule.onNode(hasText("Refuser") and hasClickAction() and hasAnyAncestor(isDialog()))
        confirm.assertIsNotEnabled()
        ui.field("Motif (obligatoire)").performTextInput("Justificatif manquant")
        // The note is marked approved after the reason is typed but before confirming, so the
        // rejection is refused and the status must stay approved.
        server.find("expense_reports", "id", "1")!!["status"] = "approved"
        confirm.performClick()
        ui.waitFor("la demande n'a pas abouti", substring = true)
        assertEquals("approved", server.find("expense_reports", "id", "1")!!["status"])
    }

    @Test fun anEmployeesFileShowsTheirLeaveBalances() {
        grant("hr.view")
        ui.start(); ui.openFromMore("RH")
        ui.click("Camille Martin")
        // The balance row reads "pris 7 / 25 j"; the 18 j expected next is 25 minus 7.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("pris 7 / 25 j"))
        ui.waitFor("18 j"); ui.waitFor("RTT")
    }

    @Test fun myDocumentsAreFilteredByTypeUnderTheirLabels() {
        server.insert("hr_documents", mapOf("employee_uuid" to "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "type" to "certificate",
            "type_label" to "Attestation", "name" to "Attestation employeur.pdf", "date" to "2026-11-02", "available" to true))
        ui.start(); ui.openFromMore("Mes documents")
        // One seeded contract and the inserted certificate each give a type chip with a count of
        // 1, labelled by type_label.
        ui.waitFor("Contrat 1"); ui.waitFor("Attestation 1")
    }

    @Test fun myDocumentsShowSectionTitlesThatHaveNoId() {
        // Each section row has its id set to null on the row insert returns, so both titles must
        // show without an id.
        for (year in listOf("2025", "2026")) {
            server.insert("hr_documents", mapOf("employee_uuid" to "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "type" to "section",
                "name" to "Année $year"))["id"] = null
        }
        ui.start(); ui.openFromMore("Mes documents")
        ui.waitFor("Année 2025"); ui.waitFor("Année 2026")
    }
}
