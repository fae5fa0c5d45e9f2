/*
 * Runs the expense, accounting and catalogue repositories against the StandIn server and reads
 * back what each call wrote. Every test instance resets the server, then signs in once and uses
 * the stored session for all repositories. Expected SKUs, references, account codes and amounts
 * come from the server's seeded data. Tests within a class do not depend on each other, because
 * each one starts from a fresh reset.
 */
package com.renmefen.mobile.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthRepository
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.accounting.AccountingEntryRepository
import com.renmefen.mobile.ui.accounting.AccountingRepository
import com.renmefen.mobile.ui.expenses.ExpenseQuickRepository
import com.renmefen.mobile.ui.expenses.ExpenseRepository
import com.renmefen.mobile.ui.pim.PimRepository
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Notes de frais, comptabilité et catalogue contre le stand-in : ce que l'app écrit est ce qu'elle relit. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ExpensesAccountingPimRepositoriesTest {
    /**
     * This must run before session: property initialisers run in order, so the login below meets
     * freshly reset data.
     */
    private val server = StandIn.shared.also { it.reset() }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val session: SessionStore.Session = runBlocking {
        val auth = AuthRepository(SessionStore(context))
        auth.resolve("DEMO")
        auth.login("camille@demo.test", "demo1234")
        SessionStore(context).load()!!
    }

    @Test
    fun theCatalogueFiltersByKindAndShowsVariantsAndAttributes() = runBlocking {
        val pim = PimRepository(session)
        // Filters by the product kind on page 1, with the other filters left null.
        val list = pim.list(null, "product", null, null, null, null, 1)
        assertEquals(listOf("PRD-0001"), list.items!!.map { it.sku })
        val sheet = pim.show(list.items!!.single().id)
        assertEquals("PRD-0001-CR", sheet.variants!!.single().sku)
        assertEquals("poids_kg", sheet.attributes!!.first().code)
    }

    @Test
    fun aDraftEntryIsPostedThenBalancedInTheTrialBalance() = runBlocking {
        val acc = AccountingRepository(session)
        // Takes the single seeded draft entry.
        val draft = acc.entries(null, "draft", null, null, null, 1).items!!.single()
        assertEquals("posted", acc.post(draft.id).status)
        val balance = acc.balance()
        // After the posting, the trial balance is balanced and the totals match the seeded
        // figures.
        assertTrue(balance.balanced == true)
        assertEquals(1280.0, balance.totalDebit!!, 0.001)
        assertEquals(200.0, acc.vat().ca3!!.collectee!!, 0.001)
        assertEquals(1200.0, acc.ledger("411000").lines!!.single().running!!, 0.001)
    }

    @Test
    fun aPostedEntryIsReversedAndAManualEntryIsCreatedThenDeleted() = runBlocking {
        val acc = AccountingRepository(session)
        // Reversing the entry with id 1 returns the number of the reversal entry.
        assertTrue(acc.reverse(1L, "Erreur de compte").reversalNumber != null)
        val form = AccountingEntryRepository(session)
        val opts = form.formOptions()
        // The entry is built from form options, with accounts looked up by code. Its two lines
        // balance: 10 debit and 10 credit.
        val created = form.create(mapOf(
            "fiscal_year_id" to opts.fiscalYear!!.id, "journal_id" to opts.journals!!.first().id, "entry_date" to "2026-12-16",
            "label" to "Saisie manuelle",
            "lines" to listOf(
                mapOf("account_id" to opts.accounts!!.first { it.code == "606000" }.id, "debit" to 10.0, "credit" to 0.0),
                mapOf("account_id" to opts.accounts!!.first { it.code == "512000" }.id, "debit" to 0.0, "credit" to 10.0),
            ),
        ))
        assertEquals("draft", created.status)
        acc.delete(created.id!!)
        // Searching by the label finds nothing after the delete.
        assertTrue(acc.entries(null, null, "Saisie manuelle", null, null, 1).items!!.isEmpty())
    }

    @Test
    fun aNoteIsCreatedGetsAReceiptLineCompletedAndSubmitted() = runBlocking {
        val repo = ExpenseRepository(session)
        val note = repo.create("Salon Batimat", "")
        repo.updateReport(note.id, mapOf("title" to "Salon Batimat 2026"))
        // A three-byte image file yields one line that is flagged for review.
        val withLine = repo.createLinesFromFiles(note.id, listOf(com.renmefen.mobile.ui.components.PickedFile("ticket.jpg", "image/jpeg", byteArrayOf(1, 2, 3))))
        val line = withLine.lines!!.single()
        assertTrue(line.needsReview == true)
        // Completing the only line at 23.5 makes the note total 23.5.
        val completed = ExpenseQuickRepository(session).completeAmount(note.id, line.id, 23.5)
        assertEquals(23.5, completed.totalAmount!!, 0.001)
        assertEquals("pending", repo.submit(note.id).status)
        // The pending listing shows the note under its updated title.
        assertTrue(repo.mine(status = "pending").items!!.any { it.title == "Salon Batimat 2026" })
    }

    @Test
    fun aSubmittedNoteCanNoLongerBeDeleted() = runBlocking {
        val repo = ExpenseRepository(session)
        // Picks the seeded note by its reference.
        val note = repo.mine().items!!.first { it.reference == "NDF0001" }
        repo.submit(note.id)
        try {
            repo.delete(note.id)
            // fail() throws an AssertionError, which the ApiException catch does not trap, so a
            // delete that succeeds fails the test.
            fail()
        } catch (e: ApiException) {
            assertEquals("NOT_DRAFT", e.code)
        }
    }
}
