/*
 * UI tests for the accounting screens reached from the More menu, run on a fixed 411×891 dp screen
 * against StandIn.shared. Each test starts the app through the AppDriver and works on the
 * dashboard, entries, trial balance, VAT or new-entry sheet. It then checks either the visible
 * text or the matching row in the acct_entries table. Extra entries are seeded by writing rows
 * straight into that table.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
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
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate

/** La comptabilité, ouverte depuis « Plus » contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountingJobsTest {
    /**
     * This runs once per test instance, so each test starts from the reset journal.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    /**
     * The explicit order places this rule relative to the compose rule, which keeps the default
     * order.
     */
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure

    /** Attend [text], ramené dans la liste paresseuse s'il est plus bas. */
    private fun see(text: String) = rule.waitUntil(15_000) {
        // The scroll is wrapped in runCatching because it throws while no scrollable list holds
        // the text. The wait retries until a node with the text is composed or 15 s pass.
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each seeded entry balances by construction: account 411000 is debited and the given account
     * credited with the same amount, in journal 1 with code VT, dated by its ISO string.
     */
    private fun entry(label: String, date: LocalDate, account: String, amount: Double, status: String = "posted") =
        server.insert("acct_entries", mapOf("label" to label, "entry_date" to date.toString(), "journal_id" to 1, "journal_code" to "VT", "status" to status,
            "lines" to listOf(mapOf("account_code" to "411000", "debit" to amount, "credit" to 0.0), mapOf("account_code" to account, "debit" to 0.0, "credit" to amount))))

    /**
     * Opens accounting and then the named tab; tests that need only the dashboard call
     * openFromMore alone.
     */
    private fun open(tab: String) { ui.openFromMore("Comptabilité"); ui.click(tab) }

    /**
     * The table is cleared so the seeded rows do not join the sums. An entry of 300 is dated today
     * and one of 700 the first day of this year. The month view shows 300, and the year view shows
     * 300 + 700 = 1000.
     */
    @Test fun dashboardShowsTheKpisOfTheChosenPeriod() {
        server.table("acct_entries").clear()
        val today = LocalDate.now()
        entry("Vente du mois", today, "706000", 300.0)
        entry("Vente de janvier", today.withDayOfYear(1), "706000", 700.0)
        ui.start(); ui.openFromMore("Comptabilité")
        ui.waitFor("CA du mois")
        ui.waitFor(eur(300.0))
        ui.click("Année")
        ui.waitFor(eur(1000.0))
    }

    /**
     * Draft 2 shows the number EC00002 once posted and its row reads posted. A second action moves
     * it to validated, which is awaited on the server row.
     */
    @Test fun postsThenValidatesADraftEntry() {
        ui.start(); open("Écritures")
        ui.click("Achat fournitures")
        ui.click("Comptabiliser")
        ui.waitFor("EC00002", substring = true)
        assertEquals("posted", server.find("acct_entries", "id", "2")!!["status"])
        ui.click("Achat fournitures")
        ui.click("Valider")
        rule.waitUntil(10_000) { server.find("acct_entries", "id", "2")!!["status"] == "validated" }
    }

    /**
     * Reversing posted entry 1 needs a reason, which appears in the reversal label, and the
     * original row is marked reversed. Draft 2 is then deleted and its row must vanish.
     */
    @Test fun reversesAPostedEntryWithAReasonAndDeletesADraft() {
        ui.start(); open("Écritures")
        ui.click("Facture F-2026-120")
        ui.click("Extourner")
        ui.field("Motif de l'extourne").performTextInput("Erreur de client")
        ui.click("Confirmer l'extourne")
        ui.waitFor("Extourne EC00001 : Erreur de client")
        assertEquals("reversed", server.find("acct_entries", "id", "1")!!["status"])
        ui.click("Achat fournitures")
        ui.click("Supprimer")
        rule.waitUntil(10_000) { server.find("acct_entries", "id", "2") == null }
    }

    /**
     * The balance must report itself balanced; opening the customer account shows its ledger with
     * the seeded invoice and a balance of 1200.
     */
    @Test fun theTrialBalanceOpensAnAccountsLedger() {
        ui.start(); open("Balance")
        ui.waitFor("Balance équilibrée")
        ui.click("411000 Clients")
        ui.waitFor("Facture F-2026-120")
        ui.waitFor("Solde ${eur(1200.0)}")
    }

    /**
     * Collected VAT of 200 minus the 50 entered as down payments gives 200 − 50 = 150 after
     * recalculation. see() scrolls in case the result sits lower in the list.
     */
    @Test fun vatIsRecomputedWithTheDownPaymentsEntered() {
        ui.start(); open("TVA")
        ui.waitFor("TVA collectée")
        ui.waitFor(eur(200.0))
        ui.field("Acomptes versés (€)").performTextInput("50")
        ui.click("Recalculer")
        see(eur(150.0))
    }

    /**
     * Each account() call clicks the first Compte… placeholder still left, so successive calls
     * fill successive lines. The amount fields are found by their 0,00 text, and each index is
     * resolved against the nodes matching at the moment it is used. With 150 and 100 typed the
     * entry is unbalanced and saving adds no row; replacing the 100 with 150 balances it and the
     * row appears.
     */
    @Test fun aManualEntryIsSavedOnlyOnceBalanced() {
        ui.start(); ui.openFromMore("Comptabilité")
        rule.onAllNodesWithContentDescription("Nouvelle écriture").onFirst().performClick()
        ui.waitFor("Enregistrer")
        ui.field("Libellé (ex. Vente de titre)").performTextInput("Apport en banque")
        fun account(i: Int, name: String) { rule.onAllNodes(hasText("Compte…")).onFirst().performClick(); ui.click(name) }
        account(0, "512000 — Banque"); account(1, "411000 — Clients")
        val amounts = rule.onAllNodes(hasSetTextAction() and hasText("0,00"))
        amounts[0].performTextInput("150")
        amounts[2].performTextInput("100")
        ui.waitFor("⚠ Écriture non équilibrée")
        ui.click("Enregistrer")
        assertEquals(null, server.find("acct_entries", "label", "Apport en banque"))
        rule.onAllNodes(hasSetTextAction() and hasText("100")).onFirst().performTextReplacement("150")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { server.find("acct_entries", "label", "Apport en banque") != null }
        ui.waitFor("Apport en banque")
    }

    /**
     * The totals balance (150 = 100 + 50), yet the third line has no account, so the save button
     * must be disabled. Once an account is chosen, the stored entry carries three lines.
     */
    @Test fun aLineWithAnAmountButNoAccountKeepsTheEntryFromSaving() {
        ui.start(); ui.openFromMore("Comptabilité")
        rule.onAllNodesWithContentDescription("Nouvelle écriture").onFirst().performClick()
        ui.waitFor("Enregistrer")
        ui.field("Libellé (ex. Vente de titre)").performTextInput("Apport en banque")
        fun account(name: String) { rule.onAllNodes(hasText("Compte…")).onFirst().performClick(); ui.click(name) }
        account("512000 — Banque"); account("411000 — Clients")
        ui.click("Ajouter une ligne")
        val amounts = rule.onAllNodes(hasSetTextAction() and hasText("0,00"))
        amounts[0].performTextInput("150")
        amounts[2].performTextInput("100")
        amounts[3].performTextInput("50")
        // Les totaux s'équilibrent, mais la ligne sans compte ne partirait pas avec l'écriture.
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onFirst().assertIsNotEnabled()
        account("706000 — Prestations de services")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { server.find("acct_entries", "label", "Apport en banque") != null }
        assertEquals(3, (server.find("acct_entries", "label", "Apport en banque")!!["lines"] as List<*>).size)
    }
}
