/*
 * Unit checks on pure helpers, with no Android runtime and no server: DocTtcRule line amounts,
 * LineDiscount parsing and capping, ListQuery filter and sort transitions, and KrmDisplay
 * formatters. Doubles are compared with zero delta, so any change in rounding fails these tests.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.ListSortDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The kit's money, discount, list-query and display rules that every module's screens rest on. */
class KitRulesTest {
    /**
     * Builds a product line at 20 % tax. With the defaults it carries no discount.
     */
    private fun line(qty: Double, unit: Double, type: String? = null, value: Double = 0.0) =
        DocTtcRule.Line("product", qty, unit, 20.0, type, value)

    @Test
    fun documentAmountsKeepTtcPricedLinesExactAndCreditNoteDiscountsOnTheirSide() {
        // 8.3333 HT at 20 % comes back from 10.00 TTC: the line is TTC-priced, 3 × 10.00 = 30.00 TTC, 25.00 HT.
        val ttc = DocTtcRule.lineAmounts(listOf(line(3.0, 8.3333)), null, 0.0, 0.0).single()!!
        assertEquals(30.0, ttc.totalTtc, 0.0)
        assertEquals(25.0, ttc.totalHt, 0.0)
        // 10.005 HT is not: 2 × 10.005 = 20.01 HT, 10 % off gives 18.01 HT and 21.61 TTC.
        val ht = DocTtcRule.lineAmounts(listOf(line(2.0, 10.005, "percent", 10.0)), null, 0.0, 0.0).single()!!
        assertEquals(listOf(20.01, 2.0, 18.01, 21.61), listOf(ht.grossHt, ht.discountHt, ht.totalHt, ht.totalTtc))
        // On a credit note a fixed discount shrinks the amount instead of making it a surcharge.
        val credit = DocTtcRule.lineAmounts(listOf(line(-1.0, 10.005, "fixed", 5.0)), null, 0.0, 0.0).single()!!
        assertEquals(-5.01, credit.totalHt, 0.0)
        // A null line comes back as null whatever document-level arguments are passed.
        assertEquals(listOf(null), DocTtcRule.lineAmounts(listOf(null), "percent", 10.0, 5.0))
    }

    @Test
    fun lineDiscountsAreCappedAndReadFrenchInput() {
        // A 150 % discount on 59.99 is capped at the gross, so the whole 59.99 is taken off.
        assertEquals(59.99, LineDiscount.amount(59.99, "percent", 150.0), 0.0)
        // A fixed 5 on 59.99 is reported as a percent: 5 / 59.99 = 8.335 %, which rounds to 8.33.
        assertEquals(8.33, LineDiscount.percent(59.99, "fixed", 5.0), 0.0)
        // "12,5" is read with a French comma as 12.5, then capped at the 10.0 passed last.
        assertEquals("fixed" to 10.0, LineDiscount.pair("fixed", "12,5", 10.0))
        // Input that does not parse falls back to a percent discount of zero.
        assertEquals("percent" to 0.0, LineDiscount.pair("fixed", "abc", 10.0))
        assertEquals("12,5", LineDiscount.field(12.5))
        // 3 × 1.995 = 5.985, rounded to cents gives 5.99.
        assertEquals(5.99, LineDiscount.gross(3.0, 1.995), 0.0)
    }

    @Test
    fun listQueryTogglesFacetsAndCyclesTheSort() {
        val q = ListQuery().toggle("status", "open", multi = true).toggle("status", "won", multi = true)
        // A multi-select facet joins its values with a comma in the query parameters.
        assertEquals(mapOf("status" to "open,won"), q.toParams())
        // Without multi, the toggled value replaces the whole selection.
        assertEquals(listOf("lost"), q.toggle("status", "lost", multi = false).selectedIn("status"))
        // Toggling both values off again empties the facet, and then no filter is reported.
        assertFalse(q.toggle("status", "open", true).toggle("status", "won", true).hasFilters)
        val sorted = q.sortBy("ref", ListSortDto("ref", "desc"))
        // The first sortBy on "ref" yields asc even though the sort passed in is ref desc; a
        // second call on the same field flips it to desc.
        assertEquals("asc", sorted.toParams()["dir"])
        assertEquals("desc", sorted.sortBy("ref").sortDir)
        assertTrue(sorted.resetSort().toParams().keys.none { it == "sort" })
    }

    @Test
    fun displayFormatsTimesAndPeriods() {
        assertEquals("08:00–12:30", KrmDisplay.clockRange("08:00:00", "12:30:00"))
        assertEquals(null, KrmDisplay.clockRange(" ", null))
        assertEquals("Depuis le 01/02", KrmDisplay.periodLabel("01/02", null))
        // The padded, capitalised value still maps to the "overdue" colour key.
        assertEquals("overdue", KrmDisplay.slaColorKey(" Breached "))
    }
}
