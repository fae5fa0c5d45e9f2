/*
 * Browses the product catalogue, opened from the "Plus" menu, against the shared StandIn, which is
 * reset for each test and then holds two products. The tests act through AppDriver and then check
 * the StandIn's request log or products table. One test removes a row and puts it back, to see the
 * sheet's load error and its recovery. see() scrolls the lazy list toward a text, and gone() waits
 * for a text to disappear.
 */
package com.renmefen.mobile.ui.pim

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Le catalogue produits, parcouru depuis « Plus » contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PimJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure

    /** Attend [text], ramené dans la liste paresseuse s'il est plus bas. */
    private fun see(text: String) = rule.waitUntil(15_000) {
        // Each poll tries to scroll the first lazy list to the text and ignores any failure, since
        // the list or the node may not be composed yet.
        runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }


    @Test fun browsesTheCatalogueBySearchKindFacetAndPages() {
        // The 45 inserted rows plus the 2 left after reset give the count of 47. The sku is
        // zero-padded to three digits, so index 7 becomes VIS-007.
        repeat(45) { server.insert("pim_products", mapOf("sku" to "VIS-%03d".format(it), "name" to "Vis inox $it", "kind" to "product", "status" to "active")) }
        ui.start(); ui.openFromMore("Catalogue")
        ui.waitFor("47 article(s)")
        ui.click("Service 1")
        ui.waitFor("Pose de carrelage"); gone("Parpaing 20x20x50")
        ui.click("Tous")
        // The first page shows 40 of the 47 articles, and "Charger plus" fetches the remaining 7.
        see("40 sur 47 articles")
        ui.click("Charger plus")
        see("47 sur 47 articles")
        // Searching by the existing product's reference narrows the list to a single article.
        rule.onNode(hasSetTextAction() and hasText("Référence ou désignation…")).performTextInput("PRD-0001")
        ui.waitFor("1 article(s)")
        ui.waitFor("Parpaing 20x20x50")
        assertTrue(server.log.any { it.startsWith("GET /api/v1/mobile/pim/products") })
    }

    @Test fun opensAProductSheetWithVariantsAndAttributes() {
        ui.start(); ui.openFromMore("Catalogue")
        ui.click("Parpaing 20x20x50")
        ui.waitFor("VARIANTES")
        ui.waitFor("Creux"); ui.waitFor("1,85 € HT")
        ui.waitFor("CARACTÉRISTIQUES"); ui.waitFor("Poids kg"); ui.waitFor("NF EN 771-3")
    }

    @Test fun aProductGoneFromTheServerShowsTheLoadErrorOnItsSheet() {
        ui.start(); ui.openFromMore("Catalogue")
        ui.waitFor("Pose de carrelage")
        // The row is kept aside so it can be added back to the table after the failed load.
        val product = server.table("pim_products").first { it["sku"] == "SRV-0001" }
        // Removing the row after the list has loaded makes the sheet's fetch fail, even though the
        // row still shows in the list.
        server.table("pim_products").removeIf { it["sku"] == "SRV-0001" }
        ui.click("Pose de carrelage")
        ui.waitFor("Impossible de charger l'article.")
        ui.waitFor("Recharger")
        // De retour sur le serveur, l'article se charge par « Recharger ».
        server.table("pim_products").add(product)
        ui.click("Recharger")
        ui.waitFor("Référence")
    }
}
