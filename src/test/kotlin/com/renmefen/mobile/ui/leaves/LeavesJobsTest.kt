package com.renmefen.mobile.ui.leaves

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import com.renmefen.mobile.ui.components.PickedFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * My leaves, reached from a notification's link (nothing in the menus leads there), against the stand-in. No screen
 * size in the qualifiers: with one, a text field in a dialog or sheet never lets Compose idle (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "xhdpi")
class LeavesJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun openMyLeaves() {
        // The deep link is the only route to the screen, so tapping this unread notification is
        // how every UI test arrives there.
        server.insert("notifications", mapOf("channel" to "notification", "type" to "hr.leave.approved", "title" to "Congé validé",
            "is_read" to false, "deep_link" to "krm://employee/leaves"))
        ui.start()
        rule.onNodeWithContentDescription("Notifications").performClick()
        ui.click("Congé validé")
    }

    @Test fun listsMyLeavesWithMyBalances() {
        server.insert("leaves", mapOf("employee_uuid" to "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "leave_type_id" to 1L, "start_date" to "2026-08-03",
            "end_date" to "2026-08-14", "days_count" to 10.0, "status" to "approved", "status_label" to "Approuvé"))
        openMyLeaves()
        ui.waitFor("Soldes de congés")
        // The 10-day leave seeded above does not enter these figures. The 18 j below is 25
        // acquired minus 7 taken.
        ui.waitFor("Acquis 25 j · pris 7 j")
        ui.waitFor("18 j")
        ui.waitFor("1 congé(s) affiché(s) sur 1.")
    }

    // Two taps on « Charger plus » in the same frame, before the second page is asked for: it is asked for once.
    @Test fun aSecondTapOnLoadMoreAddsThePageOnce() {
        // 41 rows are more than the first page shows, so « Charger plus » appears. After one more
        // page, the footer reads 41 of 41.
        repeat(41) { server.insert("leaves", mapOf("employee_uuid" to "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "leave_type_id" to 1L,
            "start_date" to "2026-08-03", "end_date" to "2026-08-03", "days_count" to 1.0, "status" to "approved", "status_label" to "Approuvé")) }
        openMyLeaves()
        ui.waitFor("Soldes de congés")
        val list = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        list.performScrollToNode(hasText("Charger plus"))
        // The click action is fetched directly so that both calls run in one UI-thread block,
        // before any recomposition could hide the button. Two performClick calls would let a frame
        // pass between them.
        val more = rule.onNode(hasText("Charger plus")).fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { more(); more() }
        // The button disappears only once every row is loaded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Charger plus")).fetchSemanticsNodes().isEmpty() }
        list.performScrollToNode(hasText("41 congé(s) affiché(s) sur 41."))
        // One GET for the first page and one for the second. A duplicated load would make this 3.
        assertEquals(2, server.log.count { it == "GET /api/v1/mobile/hr/leaves/mine" })
    }

    @Test fun requestsALeaveThenCancelsIt() {
        openMyLeaves()
        ui.click("+")
        ui.waitFor("Demander un congé")
        ui.click("Choisir…")
        ui.click("Congés payés")
        ui.click("Envoyer la demande")
        // Cancels the request just sent, which needs the confirmation that follows.
        ui.click("Annuler")
        ui.click("Confirmer")
        ui.waitFor("Annulé", substring = true)
        // single throws unless exactly one leave exists for this employee, so a doubled or missing
        // submission fails here.
        val l = server.table("leaves").single { it["employee_uuid"] == "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d" }
        assertEquals(1L, l["leave_type_id"]); assertEquals("cancelled", l["status"])
    }

    /** The files come from the system picker, which ends at its boundary here: driven through the repository. */
    @Test fun requestsASickLeaveWithItsJustificationThenManagesTheFiles() = runBlocking {
        val repo = LeaveRepository(ui.signIn())
        val body = LeaveRequestForm.body(null, 2L, "2026-12-21", "2026-12-22", "Grippe")
        // Files bypass the system picker and are handed to the repository as in-memory bytes.
        val leave = repo.createWithFiles(LeaveRequestForm.fields(body), listOf(PickedFile("arret.pdf", "application/pdf", "%PDF".toByteArray())))
        assertEquals(listOf("arret.pdf"), leave.attachments!!.map { it.name })
        assertEquals(2L, server.find("leaves", "id", leave.id.toString())!!["leave_type_id"])
        val withTwo = repo.addAttachments(leave.id, listOf(PickedFile("prolongation.pdf", "application/pdf", "%PDF".toByteArray())))
        val first = withTwo.attachments!!.first { it.name == "arret.pdf" }
        // Removing by the id of arret.pdf must leave only the file added second.
        assertEquals(listOf("prolongation.pdf"), repo.removeAttachment(leave.id, first.id!!).attachments!!.map { it.name })
    }

    @Test fun aSickLeaveIsNotSentWithoutItsJustification() {
        openMyLeaves()
        ui.click("+")
        ui.click("Choisir…")
        ui.click("Maladie")
        ui.waitFor("Justificatif *")
        ui.click("Envoyer la demande")
        ui.waitFor("Un justificatif est obligatoire pour ce type d'absence.")
        // The table still holds one row after the refused tap, so no leave was created.
        assertEquals(1, server.table("leaves").size)
    }
}
