/*
 * Robolectric Compose tests that drive the documents screens, opened from "Plus", through
 * AppDriver against the shared StandIn server, and check both on-screen text and the server's
 * rows. Each test starts from a reset server holding three seeded documents: a draft quote, a
 * validated invoice and a third document. The helpers wrap Compose node lookups: see scrolls the
 * lazy list until text appears, gone waits for text to vanish, tap picks the topmost clickable
 * match, longPress selects rows for bulk actions, and doubleTap fires one click handler twice
 * before recomposition. Flows the UI cannot play under Robolectric call DocumentRepository
 * directly with the app's signed-in session.
 */
package com.renmefen.mobile.ui.documents

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import org.robolectric.Shadows.shadowOf
import java.io.File
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnySibling

/** Les documents commerciaux, ouverts depuis « Plus » contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DocumentsJobsTest {
    /**
     * JUnit4 builds a new instance for every test method, so this initializer resets the shared
     * server before each test and no test sees rows another one inserted.
     */
    private val server = StandIn.shared.also { it.reset() }
    /**
     * The empty rule sets no content of its own, so nodes exist only after ui.start() or a helper
     * that calls it; repository-only tests never touch nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    /**
     * A higher order places this rule closer to the test than the compose rule at default order,
     * so the failure dump runs while the composition is still alive.
     */
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure

    /**
     * The seeded quote's uuid; the UI lists it as "Rénovation façade", starts it as a draft, and
     * tests compare its server status against it.
     */
    private val quote = "d0c00000-0000-4000-8000-000000000001"
    /**
     * The seeded validated invoice, shown as "Travaux toiture"; its payments, send logs and
     * e-invoicing flag are read back through this uuid.
     */
    private val invoice = "d0c00000-0000-4000-8000-000000000002"

    /** Attend [text], ramené dans la liste paresseuse s'il est plus bas. */
    private fun see(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // Scrolls the last scrollable container toward the text on each poll; runCatching absorbs
        // the throw when no list exists yet or the item is still unloaded, so the wait retries.
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring)) }
        // The wait ends as soon as any node matches, whether or not the scroll succeeded.
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Never scrolls, so it only proves the text is absent from nodes currently composed; callers
     * use it for items already on screen.
     */
    private fun gone(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
    private fun longPress(text: String) {
        ui.waitFor(text, substring = true)
        // Picks the first clickable match, the list row, and long-clicks it, which adds the row to
        // the selection used by the bulk actions.
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performTouchInput { longClick() }
        rule.waitForIdle()
    }
    /** Le dernier nœud cliquable portant [text] : celui de la feuille ou du dialogue ouvert par-dessus l'écran. */
    private fun tap(text: String, substring: Boolean = false) {
        ui.waitFor(text, substring)
        // onLast works because an open sheet or dialog is composed after the screen beneath it, so
        // a confirm button with the same label as the button that opened it wins.
        rule.onAllNodes(hasText(text, substring) and hasClickAction()).onLast().performClick()
        rule.waitForIdle()
    }
    /**
     * Null when the row was deleted or never existed, which a waitUntil comparison simply treats
     * as "not yet".
     */
    private fun status(uuid: String) = server.find("documents", "uuid", uuid)?.get("status")
    /** Deux taps rapides sur [text] : les deux arrivent avant que l'écran ne se redessine. */
    private fun doubleTap(text: String) {
        ui.waitFor(text)
        // Takes the OnClick lambda out of the semantics node instead of injecting touches; the !!
        // requires the node to expose a click action.
        val tap = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both calls run in one UI-thread block, so no recomposition or disabled state can
        // intervene; the tests that use this then assert a single payment, deposit or send log.
        rule.runOnUiThread { tap(); tap() }
    }

    /**
     * Thirty-one extra paid invoices plus the three seeded documents need two pages. The facet
     * chips filter by direction and type and toggle off on a second click.
     */
    @Test fun listsByFacetsSearchesAndLoadsMore() {
        // "%03d" numbers them F-000 to F-030; F-030 is checked only after page 2 is loaded.
        repeat(31) { server.insert("documents", mapOf("type" to "invoice", "direction" to "selling", "status" to "paid", "number" to "F-%03d".format(it), "title" to "Lot $it", "customer" to "Bernard")) }
        ui.start(); ui.openFromMore("Documents")
        ui.waitFor("Achats 1")
        ui.click("Achats 1")
        // With the purchase facet on, the purchase document shows and the seeded invoice is
        // hidden.
        ui.waitFor("BC-2026-007"); gone("F-2026-120")
        ui.click("Achats 1")
        ui.waitFor("Devis 1")
        ui.click("Devis 1")
        // The quote facet keeps only the draft quote, which has no number yet and so reads
        // "(brouillon)".
        ui.waitFor("(brouillon)"); gone("F-2026-120")
        ui.click("Devis 1")
        see("Charger plus (page 2/2)")
        ui.click("Charger plus (page 2/2)")
        see("F-030")
        // A search for "toiture" matches only the seeded invoice, so the purchase document must
        // drop out.
        rule.onNode(hasSetTextAction() and hasText("Rechercher un document…")).performTextInput("toiture")
        ui.waitFor("F-2026-120"); gone("BC-2026-007")
    }

    /**
     * Bulk actions run on the long-press selection; each one asks for confirmation, which tap
     * answers through the dialog's button with the same label.
     */
    @Test fun bulkValidatesCancelsAndDeletesTheSelection() {
        val second = server.insert("documents", mapOf("type" to "quote", "direction" to "selling", "status" to "draft", "title" to "Clôture jardin", "customer" to "Bernard"))
        ui.start(); ui.openFromMore("Documents")
        longPress("Rénovation façade")
        ui.click("Valider")
        ui.waitFor("Valider 1 document(s) ?")
        tap("Valider")
        rule.waitUntil(10_000) { status(quote) == "validated" }
        // Waits for the validated facet count to read 3 once the quote joins the other validated
        // documents.
        ui.waitFor("Validé 3", substring = true)
        longPress("Travaux toiture")
        ui.click("Annuler")
        tap("Annuler")
        rule.waitUntil(10_000) { status(invoice) == "cancelled" }
        // Selects the fresh draft together with the purchase document, so the delete is applied to
        // a mixed selection.
        longPress("Clôture jardin"); longPress("BC-2026-007")
        ui.click("Supprimer")
        tap("Supprimer")
        // The draft goes away; the next line checks that the third seeded document, selected with
        // it, survives still validated.
        rule.waitUntil(10_000) { server.find("documents", "uuid", second["uuid"] as String) == null }
        assertEquals("validated", status("d0c00000-0000-4000-8000-000000000003"))
    }

    /**
     * Three documents are selected: two drafts and one paid invoice. Only drafts get numbers, D-4
     * and D-5, and the paid one is counted as ignored.
     */
    @Test fun bulkValidationNumbersTheDraftsOnly() {
        server.insert("documents", mapOf("type" to "quote", "direction" to "selling", "status" to "draft", "title" to "Clôture jardin", "customer" to "Bernard"))
        server.insert("documents", mapOf("type" to "invoice", "direction" to "selling", "status" to "paid", "number" to "F-2026-121", "title" to "Portail", "customer" to "Bernard"))
        ui.start(); ui.openFromMore("Documents")
        longPress("Rénovation façade"); longPress("Clôture jardin"); longPress("Portail")
        ui.click("Valider")
        tap("Valider")
        // gone("(brouillon)") confirms no unnumbered draft remains in the list.
        see("D-4"); see("D-5"); gone("(brouillon)"); see("2 document(s) traité(s) · 1 ignoré(s)")
        assertEquals("paid", server.find("documents", "number", "F-2026-121")?.get("status"))
    }

    @Test fun createsASalesDocumentForACustomerFoundBySearch() {
        ui.start(); ui.openFromMore("Documents")
        ui.waitFor("Rénovation façade", substring = true)
        // onFirst picks the screen's create button when more than one node carries this
        // description.
        rule.onAllNodesWithContentDescription("Nouveau document").onFirst().performClick()
        ui.click("Document de vente")
        ui.waitFor("Nouveau document")
        // tap picks the type choice inside the sheet just opened rather than any "Facture" text
        // beneath it.
        tap("Facture")
        rule.onNode(hasSetTextAction() and hasText("Rechercher un client…")).performTextInput("Durand")
        ui.click("Durand Bâtiment")
        ui.field("Objet (facultatif)").performTextInput("Ravalement")
        // The button label includes the chosen type, hence the substring match.
        ui.click("Créer la facture", substring = true)
        // Creation is checked on the server: type, picked customer and draft status must all be
        // stored.
        rule.waitUntil(10_000) { server.find("documents", "title", "Ravalement") != null }
        val d = server.find("documents", "title", "Ravalement")!!
        assertEquals("invoice", d["type"]); assertEquals("Durand Bâtiment", d["customer"]); assertEquals("draft", d["status"])
    }

    /**
     * Validation numbers the quote D-3. Accepting it asks for confirmation, and the conversion
     * dialog lets each line's quantity be edited before the invoice is made.
     */
    @Test fun opensAQuoteValidatesAcceptsAndConvertsIt() {
        ui.start(); ui.openFromMore("Documents")
        ui.click("Rénovation façade", substring = true)
        ui.click("Valider le document")
        rule.waitUntil(10_000) { status(quote) == "validated" }
        ui.waitFor("D-3")
        ui.click("Accepté")
        tap("Accepté")
        rule.waitUntil(10_000) { status(quote) == "accepted" }
        ui.click("Convertir…")
        tap("Facture")
        ui.waitFor("Facture partiel(le)")
        // Setting the line that shows 8 to 0 leaves it out of the invoice, as the assertion on the
        // lines shows.
        rule.onNode(hasSetTextAction() and hasText("8")).performTextReplacement("0")
        // The other line drops from 100 to 40, and the created invoice must keep exactly that
        // quantity.
        rule.onNode(hasSetTextAction() and hasText("100")).performTextReplacement("40")
        tap("Créer le facture")
        rule.waitUntil(10_000) { server.table("documents").any { it["type"] == "invoice" && it["title"] == "Rénovation façade" } }
        // single fails if the conversion produced more than one invoice with this title.
        val made = server.table("documents").single { it["type"] == "invoice" && it["title"] == "Rénovation façade" }
        @Suppress("UNCHECKED_CAST") val lines = made["lines"] as List<Map<String, Any?>>
        assertEquals(listOf("Parpaing 20x20x50"), lines.map { it["description"] })
        assertEquals(40.0, (lines[0]["quantity"] as Number).toDouble(), 0.0)
    }

    /**
     * Waits for the payment button, which shows only once the invoice detail has loaded.
     */
    private fun openInvoice() { ui.start(); ui.openFromMore("Documents"); ui.click("Travaux toiture", substring = true); ui.waitFor("Enregistrer un paiement") }
    @Suppress("UNCHECKED_CAST")
    private fun rows(uuid: String, key: String) = server.find("documents", "uuid", uuid)!![key] as List<Map<String, Any?>>

    @Test fun recordsAPaymentThatSettlesTheInvoice() {
        openInvoice()
        ui.click("Enregistrer un paiement")
        ui.field("Montant").performTextReplacement("1200")
        // A payment of 1200 moves the invoice to paid, and the double tap must still store only
        // one payment.
        doubleTap("Enregistrer le paiement")
        rule.waitUntil(10_000) { status(invoice) == "paid" }
        assertEquals(1200.0, rows(invoice, "payments").single()["amount"])
    }

    /** Deux règlements saisis s'affichent dans « Paiements » ; en annuler un laisse l'autre et le reste dû remonte d'autant. */
    @Test fun listsTwoPaymentsAndCancelsOneOfThem() {
        openInvoice()
        // Records two cheques one after the other, each with its own reference.
        for ((amount, ref) in listOf("200" to "CHQ-A", "300" to "CHQ-B")) {
            ui.click("Enregistrer un paiement")
            ui.field("Montant").performTextReplacement(amount)
            ui.field("Référence (optionnel)").performTextInput(ref)
            tap("Enregistrer le paiement")
            // Waits for the payment sheet to close before opening it again for the next payment.
            gone("Enregistrer un encaissement")
        }
        // The amount due falls from 1200 to 700 after 200 + 300 are paid.
        see("CHQ-A", substring = true); see("CHQ-B", substring = true); see("700,00 €")
        // ui.click hits the first cancel button, the one for CHQ-A; tap then confirms in the
        // dialog.
        ui.click("Annuler le règlement")
        tap("Annuler le règlement")
        // Cancelling the 200 cheque raises the amount due to 900 and leaves only the 300 payment
        // on the server.
        gone("CHQ-A", substring = true); see("CHQ-B", substring = true); see("900,00 €")
        assertEquals(listOf(300.0), rows(invoice, "payments").map { it["amount"] })
    }

    /** Une facture réglée en partie se lit « Partiel » ; annuler ce règlement la rend « Validé ». */
    @Test fun aPartPaymentReadsPartialUntilItIsCancelled() {
        // 500 of the invoice's 1200 makes it partial, and cancelling that payment returns it to
        // validated.
        openInvoice()
        ui.click("Enregistrer un paiement")
        ui.field("Montant").performTextReplacement("500")
        tap("Enregistrer le paiement")
        see("Partiel"); assertEquals("partial", status(invoice))
        see("Annuler le règlement"); ui.click("Annuler le règlement")
        tap("Annuler le règlement")
        gone("Partiel"); see("Validé"); assertEquals("validated", status(invoice))
    }

    @Test fun issuesADepositInvoiceOnAnAcceptedQuote() {
        // Edits the server row in place so that the quote is already accepted and numbered before
        // the app loads it.
        server.find("documents", "uuid", quote)!!.apply { put("status", "accepted"); put("number", "D-2026-004") }
        ui.start(); ui.openFromMore("Documents")
        ui.click("Rénovation façade", substring = true)
        ui.click("Facture d'acompte")
        // A 40% deposit stored as 250 HT means the quote's HT total is 625.
        ui.field("Pourcentage (%)").performTextReplacement("40")
        // Un double tap rapide ne crée qu'une facture.
        doubleTap("Créer la facture d'acompte")
        // The deposit invoice gets its own FA-prefixed number.
        ui.waitFor("Facture d'acompte FA-1 créée.")
        assertEquals(250.0, server.table("documents").single { it["deposit_of"] == quote }["deposit_ht"])
    }


    /** L'annulation demande son motif dans une boîte à champ de saisie, jamais inactive sous Robolectric : elle passe par
     *  le dépôt de l'app ; l'envoi et l'historique se font à l'écran. */
    @Test fun sendsCancelsAndReadsTheHistoryOfAnInvoice() {
        // The send dialog offers the customer's stored e-mail as recipient, and the double tap
        // must log one send only.
        openInvoice()
        ui.click("Envoyer par e-mail"); ui.waitFor("contact@durand-batiment.fr")
        ui.field("Message").performTextInput("Bonjour")
        // Un double tap rapide n'envoie le message qu'une fois.
        doubleTap("Envoyer (1)")
        ui.waitFor("Document envoyé.")
        assertEquals("contact@durand-batiment.fr", rows(invoice, "send_logs").single()["recipient"])
        // Cancels through the repository with the app's session, so the cancellation is recorded
        // on the server without the dialog.
        runBlocking { DocumentRepository(ui.app.authRepository.session!!).cancel(invoice, "Erreur de client") }
        // The history must list both the cancellation and the earlier send.
        see("Historique"); ui.click("Historique"); ui.waitFor("Annulation"); ui.waitFor("Envoi")
    }

    @Test fun editsADraftsHeaderAndReceivesPartOfAnOrder() {
        ui.start(); ui.openFromMore("Documents")
        ui.click("Rénovation façade", substring = true)
        // The header edit saves the new title to the server before the test goes back to the list.
        see("Modifier l'en-tête"); ui.click("Modifier l'en-tête")
        ui.field("Titre").performTextReplacement("Façade nord")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { server.find("documents", "uuid", quote)!!["title"] == "Façade nord" }
        rule.onAllNodesWithContentDescription("Retour").onFirst().performClick()
        ui.click("Matériaux chantier Lyon", substring = true)
        see("Réceptionner la livraison"); ui.click("Réceptionner la livraison")
        // The delivery dialog shows 200 still to receive on the purchase line; entering 150
        // records a partial receipt.
        ui.waitFor("reste 200", substring = true)
        rule.onNode(hasSetTextAction() and hasText("200")).performTextReplacement("150")
        ui.click("Enregistrer la réception")
        rule.waitUntil(10_000) { (rows("d0c00000-0000-4000-8000-000000000003", "lines").single()["quantity_received"] as? Number)?.toDouble() == 150.0 }
    }

    /** La facture d'achat part d'une photo ou d'un PDF (sélecteurs hors Robolectric) : jouée par le dépôt de l'app. */
    @Test fun aBuyingInvoiceIsCreatedFromAPdfThenApprovedUnapprovedAndRefused() = runBlocking {
        // Signs in and builds the repository on that session, with no screen involved.
        val repo = DocumentRepository(ui.signIn())
        // Holds the file bytes, the MIME type and the file name that the scan and create calls
        // take apart.
        val pdf = Triple(byteArrayOf(37, 80, 68, 70), "application/pdf", "facture.pdf")
        // Un fichier que la lecture ne connaît pas est une lecture manquée, avec son motif.
        assertEquals(listOf(false, true), repo.scanBuying(pdf.first, pdf.second, pdf.third).let { listOf(it.success, it.error != null) })
        val d = repo.createBuying(mapOf("new_customer_name" to "Point P", "ht_amount" to "250", "tax_rate" to "20", "buy_doc_ref" to "PP-881"), pdf)
        // 250 HT at a 20% rate gives 300 TTC.
        assertEquals("buying", d.direction); assertEquals(300.0, d.totalTtc!!, 0.001)
        // Approving validates the document, unapproving returns it to draft, and refusing needs a
        // non-blank reason.
        assertEquals("validated", repo.approveBuying(d.uuid).detail.status)
        assertEquals("draft", repo.unapproveBuying(d.uuid).detail.status)
        // A blank reason is rejected with an ApiException whose code is VALIDATION, and the status
        // is left unchanged.
        assertEquals("VALIDATION", runCatching { repo.refuseBuying(d.uuid, " ") }.exceptionOrNull()?.let { (it as com.renmefen.mobile.data.ApiException).code })
        assertEquals("refused", repo.refuseBuying(d.uuid, "Doublon").detail.status)
    }

    /**
     * Two documents are selected, but the dialog counts only one as sendable: the validated
     * invoice. The draft quote stays a draft.
     */
    @Test fun aGroupSendSendsOnlyTheValidatedDocuments() {
        ui.start(); ui.openFromMore("Documents")
        longPress("Rénovation façade"); longPress("Travaux toiture")
        ui.click("Envoyer 2")
        ui.waitFor("1 document(s)")
        ui.field("Objet de l'email").performTextReplacement("Vos documents")
        ui.field("Message").performTextInput("Bonjour")
        tap("Envoyer")
        rule.waitUntil(10_000) { status(invoice) == "sent" }
        assertEquals("draft", status(quote))
    }

    @Test fun sendsAnInvoiceToEInvoicingAndDeletesADraft() {
        openInvoice()
        ui.click("Envoyer en e-facturation")
        tap("Envoyer")
        // Submission is checked through the server's efacture_status, and then through the label
        // on screen.
        rule.waitUntil(10_000) { server.find("documents", "uuid", invoice)!!["efacture_status"] == "submitted" }
        ui.waitFor("E-facturation : transmise", substring = true)
        rule.onAllNodesWithContentDescription("Retour").onFirst().performClick(); ui.click("Rénovation façade", substring = true)
        // The draft quote offers deletion from its detail, and the confirm dialog carries the same
        // "Supprimer" label.
        ui.click("Supprimer le brouillon")
        tap("Supprimer")
        rule.waitUntil(10_000) { server.find("documents", "uuid", quote) == null }
    }

    /** Les pages sont rendues par le moteur PDF de l'appareil : on suit le fichier que l'écran reçoit et garde en cache. */
    @Test fun opensTheInvoicesPdfAndItsFacturX() {
        openInvoice()
        // The screens cache downloads under cacheDir/documents, named by uuid, with "-facturx"
        // added for the Factur-X file.
        val dir = java.io.File(ui.app.cacheDir, "documents")
        ui.click("Voir le PDF"); ui.waitFor("Aperçu PDF")
        rule.waitUntil(10_000) { java.io.File(dir, "$invoice.pdf").exists() }
        // Reading the file as text is enough here because the server's PDF content holds the
        // invoice number as plain text.
        assertTrue(java.io.File(dir, "$invoice.pdf").readText().contains("F-2026-120"))
        rule.onAllNodesWithContentDescription("Retour").onFirst().performClick()
        ui.click("Factur-X (PDF/A-3)"); ui.waitFor("Factur-X")
        rule.waitUntil(10_000) { java.io.File(dir, "$invoice-facturx.pdf").exists() }
        assertTrue(java.io.File(dir, "$invoice-facturx.pdf").readText().contains("Factur-X F-2026-120"))
    }

    /** Le remplacement des lignes d'un brouillon (sections, textes, produit remisé), par le dépôt de l'app. */
    @Test fun aDraftsLinesAreReplacedWithASectionATextLineAndADiscountedProduct() = runBlocking {
        val repo = DocumentRepository(ui.signIn())
        val hit = repo.searchProducts("PRD-0001").single()
        val d = repo.patchLines(quote, listOf(
            DocLineInput(type = "section", description = "Gros œuvre"),
            DocLineInput(type = "product", reference = hit.sku, description = hit.name, quantity = 100.0, unitPriceHt = hit.priceHt, taxRate = 20.0,
                discountType = "percent", discountValue = 10.0),
            DocLineInput(type = "text", description = "Livraison comprise"),
        ))
        assertEquals(3, d.lines!!.size)
        assertEquals(166.5, d.totalHt!!, 0.001)
    }

    /** Une facture d'achat « Point P » n° [number] lue d'un PDF choisi depuis « Nouveau document » (on répond au sélecteur). */
    private fun scanSupplierInvoice(number: String, read: Map<String, Any?> = emptyMap()) {
        // Adds a scan source that the server matches on the file's text, reading number, supplier
        // and HT amount; entries in read are added to these or replace them.
        server.insert("buying_scan_sources", mapOf("source" to "%PDF $number", "invoice_number" to number, "supplier_name" to "Point P", "amount_ht" to 250.0) + read)
        // The file's content equals the source text above, so the scan finds that row.
        val pdf = File(ui.app.cacheDir, "pointp.pdf").apply { writeText("%PDF $number") }
        val app = ui.start(); ui.openFromMore("Documents")
        // The picker answer must carry a content URI, so the file is exposed through the app's
        // FileProvider authority.
        val uri = FileProvider.getUriForFile(ui.app, Brand.FILE_AUTHORITY, pdf)
        ui.waitFor("Rénovation façade", substring = true)
        rule.onAllNodesWithContentDescription("Nouveau document").onFirst().performClick()
        ui.click("Facture d'achat")
        ui.click("PDF")
        // Makes the URI readable on the shadow content resolver, then answers the pending picker
        // activity with RESULT_OK and the URI, as a real picker would.
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { pdf.inputStream() }
            shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        // The pre-filled confirmation means the scan result reached the form.
        ui.waitFor("✓ Champs pré-remplis", substring = true)
    }

    /** La facture d'achat lue depuis le PDF choisi (on répond au sélecteur) : la fiche pré-remplie crée le nouveau fournisseur
     *  et la facture qui lui est liée, dont le détail montre l'IBAN et le BIC lus. */
    @Test fun aScannedSupplierInvoiceCreatesItsNewSupplierAndShowsItsBankDetails() {
        // The scanned supplier is unknown to the server, so the form announces it will be created,
        // and the bank details come from the read map.
        scanSupplierInvoice("PP-881", mapOf("iban" to "FR7630006000011234567890189", "bic" to "AGRIFRPP"))
        ui.waitFor("sera créé : « Point P »", substring = true)
        ui.click("Créer la facture")
        see("FACTURE FOURNISSEUR"); see("FR7630006000011234567890189"); see("AGRIFRPP")
        val supplier = server.find("customers", "name", "Point P")!!
        // The new supplier's id must be the created invoice's customer_id.
        assertEquals(supplier["id"], server.find("documents", "reference_fournisseur", "PP-881")!!["customer_id"])
    }

    /**
     * The customer search must match an individual by first name; "Changer" appears once a
     * customer is picked.
     */
    @Test fun theCustomerSearchFindsAnIndividualByHisName() {
        ui.start(); ui.openFromMore("Documents")
        ui.waitFor("Rénovation façade", substring = true)
        rule.onAllNodesWithContentDescription("Nouveau document").onFirst().performClick()
        ui.click("Document de vente")
        rule.onNode(hasSetTextAction() and hasText("Rechercher un client…")).performTextInput("Sophie")
        ui.click("Sophie Bernard")
        ui.waitFor("Changer")
    }

    /** Un brouillon sans feuille de chiffrage : « Éditer les lignes » ouvre l'éditeur de lignes. */
    @Test fun aDraftWithoutASheetOpensTheLinesEditor() {
        val d = server.insert("documents", mapOf("type" to "quote", "direction" to "selling", "status" to "draft", "title" to "Clôture jardin", "customer" to "Bernard"))
        ui.start(); ui.openFromMore("Documents")
        ui.click("Clôture jardin", substring = true)
        see("Éditer les lignes"); ui.click("Éditer les lignes")
        ui.waitFor("Rechercher un produit…")
        // Opening the lines editor must not create a costing sheet for the draft.
        assertTrue(server.find("chiffrages", "owner", d["uuid"] as String) == null)
    }

    /** Une quantité effacée dans l'éditeur de lignes est enregistrée à 0, comme le total affiché, et non à une unité. */
    @Test fun aClearedQuantityIsSavedAsZero() {
        // The seeded line has quantity 3, stored as a Long, so it is read back through Number.
        val d = server.insert("documents", mapOf("type" to "quote", "direction" to "selling", "status" to "draft", "title" to "Clôture jardin", "customer" to "Bernard",
            "lines" to mutableListOf<Any?>(mutableMapOf<String, Any?>("id" to 1L, "type" to "product", "description" to "Pose de clôture", "quantity" to 3L,
                "unit_price_ht" to 100.0, "tax_rate" to 20.0))))
        val quantity = { (rows(d["uuid"] as String, "lines").single()["quantity"] as Number).toDouble() }
        ui.start(); ui.openFromMore("Documents")
        ui.click("Clôture jardin", substring = true)
        see("Éditer les lignes"); ui.click("Éditer les lignes")
        ui.waitFor("Rechercher un produit…")
        ui.field("Qté").performTextClearance()
        tap("Enregistrer")
        // Waits for any change from 3 first, so the assertion below cannot run against the old
        // value.
        rule.waitUntil(10_000) { quantity() != 3.0 }
        assertEquals(0.0, quantity(), 0.0)
    }

    @Test fun showsAValidatedInvoiceOnTheCustomerPortal() {
        openInvoice()
        see("Visible sur le portail client")
        // The switch carries no text, so it is found as the toggleable node that sits next to its
        // label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Visible sur le portail client"))).performClick()
        rule.waitUntil(10_000) { server.find("documents", "uuid", invoice)!!["portal_visible"] == true }
        ui.waitFor("Le client peut consulter ce document.")
    }

    /**
     * No customer is picked; the server's refusal message is shown, and the table keeps its three
     * seeded documents.
     */
    @Test fun aSalesDocumentWithoutACustomerIsRefusedWithTheServersMessage() {
        ui.start(); ui.openFromMore("Documents")
        ui.waitFor("Rénovation façade", substring = true)
        rule.onAllNodesWithContentDescription("Nouveau document").onFirst().performClick()
        ui.click("Document de vente")
        ui.click("Créer le devis")
        ui.waitFor("Le client est obligatoire.")
        assertEquals(3, server.table("documents").size)
    }

    /** Une facture fournisseur lue d'un PDF, approuvée puis réglée à l'écran : son titre la nomme en français, avec son numéro. */
    @Test fun anApprovedSupplierInvoiceIsPaidFromItsDetail() {
        // Approval numbers the supplier invoice D-3, and a payment of 300 settles it (250 HT read
        // from the scan).
        scanSupplierInvoice("PP-882")
        ui.click("Créer la facture")
        see("Approuver l'entrée"); ui.click("Approuver l'entrée")
        see("Enregistrer un paiement"); ui.waitFor("Facture d'achat D-3", substring = true)
        ui.click("Enregistrer un paiement"); ui.waitFor("Enregistrer un règlement")
        ui.field("Montant").performTextReplacement("300")
        tap("Enregistrer le paiement")
        val uuid = server.find("documents", "reference_fournisseur", "PP-882")!!["uuid"] as String
        rule.waitUntil(10_000) { status(uuid) == "paid" }
        // The payment must go through the buying payments endpoint, as the server's request log
        // shows.
        assertTrue("POST /api/v1/mobile/documents/$uuid/buying/payments" in server.log)
        assertEquals(300.0, rows(uuid, "payments").single()["amount"])
    }
}
