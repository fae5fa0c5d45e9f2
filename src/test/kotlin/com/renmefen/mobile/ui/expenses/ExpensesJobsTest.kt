/*
 * UI tests for the expense-report screens, driven through AppDriver against the shared StandIn
 * server. Each test seeds or reads `expense_reports` rows, acts on the Compose tree, then waits
 * until those rows or the screen change. The rows given by `insert` and `find` are the maps the
 * app is served. So several tests edit or re-read them while the app runs. The file pickers and
 * camera are answered through Robolectric shadows of the activity and its content resolver.
 */
package com.renmefen.mobile.ui.expenses

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import kotlinx.coroutines.runBlocking
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.mobile.Brand
import com.renmefen.stubs.StandIn
import com.renmefen.mobile.data.PhotoReducer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Les notes de frais du collaborateur, ouvertes depuis « Plus » contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ExpensesJobsTest {
    /**
     * JUnit 4 builds a new instance for every test, so `reset` runs before each test and every
     * test starts from the same seeded data.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    /**
     * Order 2 puts this rule inside the compose rule, which has the default order of -1. The dump
     * on failure therefore runs while the composition still exists.
     */
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure

    /** Attend [text], ramené dans la liste paresseuse s'il est plus bas. */
    private fun see(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // Each poll scrolls the last lazy list toward the text, which makes the list compose rows
        // further down. `runCatching` covers polls where no scrollable list exists yet or no row
        // matches, so the wait goes on instead of failing.
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring)) }
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Builds a report for user 1 with reference `N-<title>`. `extra` is added last with `+`, so
     * its keys replace the defaults. For example, passing `lines` replaces the empty list.
     */
    private fun note(title: String, status: String, extra: Map<String, Any?> = emptyMap()) =
        server.insert("expense_reports", mapOf("user_id" to 1, "reference" to "N-$title", "title" to title, "status" to status,
            "created_at" to "2026-11-01", "lines" to mutableListOf<Any?>()) + extra)

    @Test fun listsMyNotesByStatusFacetAndPages() {
        // The list shows 45 notes, one more than the 44 inserted, so one report is already seeded.
        // Indices 0 to 3 are pending, which gives the facet "En attente 4". The first page does
        // not reach "Frais 43", so "Charger plus" must fetch it.
        repeat(44) { note("Frais $it", if (it < 4) "pending" else "draft") }
        ui.start(); ui.openFromMore("Notes de frais")
        ui.waitFor("45 notes")
        ui.click("En attente 4")
        ui.waitFor("4 notes")
        see("N-Frais 3 · Frais 3")
        ui.click("Tous")
        ui.waitFor("45 notes")
        see("Charger plus")
        ui.click("Charger plus")
        see("N-Frais 43 · Frais 43")
    }

    @Test fun theListRefreshesWhileAnAmountIsPending() {
        // A quick-capture draft with `amount_pending` set makes the list show the reading notice.
        // Nothing in the test asks for a reload after that.
        val r = note("Ticket lu", "draft", mapOf("amount_pending" to true, "capture_mode" to "quick"))
        ui.start(); ui.openFromMore("Notes de frais")
        ui.waitFor("Montant en cours de lecture")
        @Suppress("UNCHECKED_CAST")
        (r["lines"] as MutableList<Any?>).add(mutableMapOf("id" to 90, "amount" to 12.5, "description" to "Parking"))
        r["amount_pending"] = false
        ui.waitFor("12,50 €", substring = true)
    }

    /**
     * `linesOf` reads the live row on every call, which lets `waitUntil` see lines that the app
     * adds later.
     */
    @Suppress("UNCHECKED_CAST")
    private fun linesOf(r: Map<String, Any?>) = r["lines"] as List<Map<String, Any?>>

    @Test fun createsANoteThenAddsAMileageLineWithoutReceipt() {
        ui.start(); ui.openFromMore("Notes de frais")
        // The quick-request button opens a chooser, and "Saisie détaillée" leads from it to the
        // full creation form.
        rule.onAllNodesWithContentDescription("Demande rapide").onFirst().performClick()
        ui.click("Saisie détaillée")
        ui.waitFor("Nouvelle note de frais")
        // The title field starts with a default text containing "Note de frais du", so it is found
        // by that substring and then replaced.
        rule.onNode(hasSetTextAction() and hasText("Note de frais du", substring = true)).performTextReplacement("Salon Batimat")
        ui.click("Créer la note")
        ui.waitFor("Ajouter une ligne")
        // `find` runs only after "Ajouter une ligne" appears, because the report exists on the
        // server only once creation has finished.
        val r = server.find("expense_reports", "title", "Salon Batimat")!!
        ui.click("Ajouter une ligne")
        ui.click("Choisir")
        ui.click("Indemnités kilométriques")
        ui.field("Distance (km)").performTextInput("24")
        ui.field("Description").performTextInput("Trajet agence")
        ui.click("Ajouter la ligne")
        rule.waitUntil(10_000) { linesOf(r).isNotEmpty() }
        assertEquals("Trajet agence", linesOf(r)[0]["description"])
        // The distance typed as "24" must be stored as the double 24.0. An integer 24 would fail
        // `assertEquals`.
        assertEquals(24.0, linesOf(r)[0]["distance_km"])
    }

    @Test fun editsTheHeaderThenSubmitsTheNote() {
        ui.start(); ui.openFromMore("Notes de frais")
        // The test expects the seeded report NDF0001 to have id 1, since it looks the row up by id
        // 1 afterwards.
        ui.click("NDF0001 · Déplacement chantier Lyon", substring = true)
        ui.click("Modifier")
        ui.waitFor("Modifier la note")
        rule.onNode(hasSetTextAction() and hasText("Déplacement chantier Lyon")).performTextReplacement("Chantier Lyon")
        ui.click("Enregistrer")
        val r = server.find("expense_reports", "id", "1")!!
        // The test waits for the saved title before submitting, so the rename is on the server
        // before the status changes.
        rule.waitUntil(10_000) { r["title"] == "Chantier Lyon" }
        ui.click("Soumettre pour validation")
        // The first "Soumettre…" button opens a confirmation, and "Soumettre" confirms it. Only
        // after that does the status become `pending`.
        ui.click("Soumettre")
        rule.waitUntil(10_000) { r["status"] == "pending" }
    }

    @Test fun completesAPendingAmountThenDeletesALineAndTheDraft() {
        // The seeded line has a receipt but no `amount`, which is the case where the detail screen
        // offers "Compléter le montant".
        val r = note("Parking", "draft", mapOf("lines" to mutableListOf<Any?>(mutableMapOf("id" to 50, "description" to "Ticket parking", "receipt" to true, "receipt_uuid" to "ticket-parking"))))
        ui.start(); ui.openFromMore("Notes de frais")
        ui.click("N-Parking · Parking", substring = true)
        ui.click("Compléter le montant")
        // The comma decimal "12,50" must be parsed into the number 12.5 that the wait below
        // checks.
        ui.field("Montant TTC (€)").performTextInput("12,50")
        ui.click("Enregistrer le montant")
        rule.waitUntil(10_000) { linesOf(r)[0]["amount"] == 12.5 }
        // The first "Supprimer" content description is the line's delete icon. In the confirmation
        // dialog, the last clickable "Supprimer" is the dialog's button.
        rule.onAllNodesWithContentDescription("Supprimer").onFirst().performClick()
        ui.waitFor("Supprimer la ligne ?")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { linesOf(r).isEmpty() }
        // With no lines left, the screen shows the notice that blocks submission. The report-level
        // "Supprimer" button is pressed only after that.
        ui.waitFor("Ajoutez au moins un justificatif (une ligne de frais) avant de pouvoir soumettre la note.")
        ui.click("Supprimer")
        ui.waitFor("Supprimer la note ?")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        // The report must be removed from the server entirely, not just marked.
        rule.waitUntil(10_000) { server.find("expense_reports", "title", "Parking") == null }
    }

    /**
     * Demande rapide : les tickets viennent du sélecteur de fichiers, auquel on répond (leurs octets sont servis au résolveur, que
     * le FileProvider n'ouvre pas sous Robolectric) ; la même saisie renvoyée ne fait qu'une note, dont chaque ligne ouvre son ticket.
     */
    @Test fun aQuickExpenseSendsTwoReceiptsTheSameEntrySentAgainMakesOneNoteAndEachLineOpensItsReceipt() {
        // `start` returns the activity scenario, which is needed later to reach the activity's
        // shadow. The two PDFs are written to the cache directory and exposed through the app's
        // FileProvider authority.
        val app = ui.start(); ui.openFromMore("Notes de frais")
        val tickets = listOf("peage.pdf" to "%PDF-1.4 péage A7", "parking.pdf" to "%PDF-1.4 parking gare").map { (n, t) -> File(ui.app.cacheDir, n).apply { writeText(t) } }
        val uris = tickets.map { FileProvider.getUriForFile(ui.app, Brand.FILE_AUTHORITY, it) }
        // The same entry is sent twice. The `single` below then requires the second send to add no
        // second report.
        repeat(2) {
            rule.onAllNodesWithContentDescription("Demande rapide").onFirst().performClick()
            ui.click("Fichier")
            app.onActivity { a ->
                uris.zip(tickets).forEach { (u, t) -> shadowOf(a.contentResolver).registerInputStreamSupplier(u) { t.inputStream() } }
                // A result carrying `ClipData` with two URIs stands for a multi-selection from the
                // file picker.
                val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
                // `nextStartedActivityForResult` is the picker that "Fichier" just launched.
                // Answering it with RESULT_OK hands the chosen files back to the app.
                shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, picked) }
            }
            // The counter shows the 2 picked receipts out of a limit of 5.
            ui.waitFor("2 / 5 justificatif(s)")
            ui.field("Commentaire").performTextInput("Péage et parking")
            ui.click("Envoyer")
            // The entry sheet is taken as closed once its "Saisie détaillée" option leaves the
            // tree.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Saisie détaillée")).fetchSemanticsNodes().isEmpty() }
            see("· Demande rapide", substring = true)
        }
        val r = server.table("expense_reports").single { it["notes"] == "Péage et parking" }
        assertEquals("quick", r["capture_mode"])
        // Both quick-capture lines must come back flagged for review.
        assertEquals(listOf(true, true), linesOf(r).map { it["needs_review"] })
        ui.click("· Demande rapide", substring = true)
        tickets.forEachIndexed { i, ticket ->
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Justificatif").fetchSemanticsNodes().size == 2 }
            rule.onAllNodesWithContentDescription("Justificatif")[i].performClick()
            ui.click("Ouvrir")
            lateinit var shown: Intent
            // Les sélecteurs lancés plus tôt précèdent la visionneuse dans la file des activités démarrées.
            rule.waitUntil(10_000) { generateSequence { shadowOf(ui.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { shown = it } != null }
            assertEquals(linesOf(r)[i]["receipt_uuid"], shown.data!!.lastPathSegment)
            // Opening a receipt must leave a copy named after its uuid under `ged/` in the cache.
            // That copy must hold the same text as the ticket that was sent.
            assertEquals(ticket.readText(), File(ui.app.cacheDir, "ged/${shown.data!!.lastPathSegment}").readText())
            rule.onAllNodesWithContentDescription("Fermer").onLast().performClick()
        }
    }

    /** « Ajouter une ligne » avec une photo : la ligne montre son justificatif, qui s'ouvre sur les octets envoyés (la photo réduite). */
    @Test fun aLineAddedWithAPhotoOpensItsReceipt() {
        val app = ui.start(); ui.openFromMore("Notes de frais")
        ui.click("NDF0001 · Déplacement chantier Lyon", substring = true)
        ui.click("Ajouter une ligne")
        ui.waitFor("Nouvelle ligne de frais")
        // Several nodes carry the text "Photo", so the last clickable one is taken as the sheet's
        // button.
        rule.onAllNodes(hasText("Photo") and hasClickAction()).onLast().performClick()
        val photo = File(ui.app.cacheDir, "ticket.jpg").apply { writeText("ticket restaurant") }
        // The camera or gallery result is answered with a `file:` URI to a small text file.
        app.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) } }
        ui.waitFor("Champs pré-remplis depuis le reçu : vérifiez-les.")
        ui.click("Choisir")
        ui.click("Repas")
        rule.onNode(hasSetTextAction() and hasText("Montant TTC", substring = true)).performTextInput("18,40")
        ui.field("Description").performTextInput("Déjeuner client")
        ui.click("Ajouter la ligne")
        val r = server.find("expense_reports", "id", "1")!!
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Justificatif").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Justificatif").onFirst().performClick()
        ui.click("Ouvrir")
        lateinit var shown: Intent
        // Started activities are drained until the first ACTION_VIEW, skipping the picker launched
        // before it.
        rule.waitUntil(10_000) { generateSequence { shadowOf(ui.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { shown = it } != null }
        // The new line is the last one in the report, which is why `last()` finds its receipt
        // uuid.
        assertEquals(linesOf(r).last()["receipt_uuid"], shown.data!!.lastPathSegment)
        // The bytes kept for the receipt must equal `PhotoReducer.reduce` applied to the picked
        // file, not the raw file.
        assertArrayEquals(PhotoReducer.reduce(photo.readBytes()), File(ui.app.cacheDir, "ged/${shown.data!!.lastPathSegment}").readBytes())
    }

    /** Un justificatif PDF choisi par « Fichier » sur la note : la ligne créée le garde sous son nom et son type. */
    @Test fun aPdfReceiptPickedOnTheNoteIsSentAsAPdf() {
        val app = ui.start(); ui.openFromMore("Notes de frais")
        ui.click("NDF0001 · Déplacement chantier Lyon", substring = true)
        val pdf = File(ui.app.cacheDir, "hotel.pdf").apply { writeText("%PDF-1.4 hôtel Lyon") }
        val uri = FileProvider.getUriForFile(ui.app, Brand.FILE_AUTHORITY, pdf)
        ui.click("Fichier")
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { pdf.inputStream() }
            shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        // The receipt row appears only once the upload is done, so the test waits for it before
        // checking.
        rule.waitUntil(10_000) { server.table("expense_receipts").isNotEmpty() }
        // The uploaded receipt must keep its original file name and get the `application/pdf` MIME
        // type.
        assertEquals(listOf("hotel.pdf", "application/pdf"), server.table("expense_receipts").single().let { listOf(it["name"], it["mime_type"]) })
    }

    /** La lecture d'un ticket (photo hors Robolectric), par le dépôt de l'app : la ligne que l'app en tire est pré-remplie. */
    @Test fun aScannedReceiptPrefillsItsLine() = runBlocking {
        // The scan source is keyed by the string whose bytes are sent below. The server answers
        // that scan with this date, amount and VAT rate.
        server.insert("receipt_scan_sources", mapOf("source" to "ticket-peage-a7", "date" to "2026-12-14", "amount" to 12.5, "tva_rate" to 20.0, "description" to "Péage A7"))
        val scan = ExpenseRepository(ui.signIn()).scanReceipt("ticket-peage-a7".toByteArray())
        // The expected result has every value as text, with amounts and rates to two decimals:
        // 12.5 becomes "12.50" and 20.0 becomes "20.00".
        assertEquals(mapOf("date" to "2026-12-14", "description" to "Péage A7", "amount" to "12.50", "vat_rate" to "20.00"),
            ExpenseTicketLines.fields(0, java.time.LocalDate.now(), scan, "", null, 200))
    }
}
