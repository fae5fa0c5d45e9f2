package com.renmefen.mobile.ui.leaves

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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
        server.insert("notifications", mapOf("channel" to "notification", "type" to "hr.leave.approved", "title" to "Congé validé",
            "is_read" to false, "deep_link" to "krm://employee/leaves"))
        ui.start()
        rule.onNodeWithContentDescription("Notifications").performClick()
        ui.click("Congé validé")
    }

    @Test fun requestsALeaveThenCancelsIt() {
        openMyLeaves()
        ui.click("+")
        ui.waitFor("Leave type")
        ui.click("Choisir…")
        ui.click("Congés payés")
        ui.click("Submit")
        ui.click("Annuler")
        ui.click("Confirmer")
        ui.waitFor("Annulé", substring = true)
        val l = server.table("leaves").single { it["employee_uuid"] == "7a1d2c3b-4e5f-4a6b-8c7d-9e0f1a2b3c4d" }
        assertEquals(1L, l["leave_type_id"]); assertEquals("cancelled", l["status"])
    }

    /** The files come from the system picker, which ends at its boundary here: driven through the repository. */
    @Test fun addsAndRemovesAJustificationFile() = runBlocking {
        val repo = LeaveRepository(ui.signIn())
        val leave = repo.create(LeaveCreateBody(2L, "2026-12-21", "2026-12-22", "Grippe"))
        val withFile = repo.addAttachments(leave.id, listOf(PickedFile("arret.pdf", "application/pdf", "%PDF".toByteArray())))
        val att = withFile.attachments!!.single()
        assertEquals(emptyList<Any>(), repo.removeAttachment(leave.id, att.id!!).attachments)
    }
}
