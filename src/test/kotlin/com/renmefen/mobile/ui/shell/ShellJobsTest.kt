/*
 * Drives the app from launch through Compose semantics queries and checks each shell feature
 * against the tables and request log of a shared `server`. Each test seeds rows with
 * `server.insert` or edits rows in place, starts the activity, acts through clicks, text input and
 * gestures, then waits with `rule.waitUntil` on nodes or server rows, because loads and syncs
 * finish asynchronously. Private helpers handle the repeated steps: waiting for text to vanish,
 * reading tab labels, flipping a switch by its row, and seeding notifications, to-dos and
 * releases. A few tests call pure functions directly, such as link resolution and update URL and
 * digest parsing.
 */
package com.renmefen.mobile.ui.shell

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.mobile.MainActivity
import com.renmefen.mobile.data.ApiReadCache
import com.renmefen.mobile.data.LocationTracker
import com.renmefen.mobile.data.OfflineCipher
import com.renmefen.mobile.data.OfflineReadCache
import com.renmefen.mobile.data.OfflineReadCore
import com.renmefen.mobile.data.OfflineReadStorage
import com.renmefen.stubs.StandIn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's jobs (home, tabs and "Plus", customization, notifications, to-do, planning, accounts, links, crash log,
 * connection banner, location privacy, archives), from the app's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ShellJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method, so `reset()` runs before
     * every test and each one starts from the server's default rows and an empty log.
     */
    private val server = StandIn.shared.also { it.reset() }

    /**
     * The empty rule launches no activity by itself. Each test starts one through `ui.start()` or
     * `ActivityScenario.launch`, and the rule then finds that composition.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ui = AppDriver(rule)
    /**
     * ISO `yyyy-MM-dd` string of the device's current date. Tests append `T08:30:00`-style times
     * to it so seeded events fall on the day the app treats as today.
     */
    private val today = LocalDate.now().toString()
    /**
     * Matches only nodes whose Role is Tab. Combined with `hasText`, it tells a bottom-bar tab
     * apart from other nodes that carry the same label.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, androidx.compose.ui.semantics.Role.Tab)

    /**
     * `hasText` matches the whole text by default, so `gone("Avis 2")` would ignore "Avis 22". It
     * throws a timeout after 15 s if a matching node remains.
     */
    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Keeps only the first string of each node's Text list. Nodes with no Text, such as icon-only
     * buttons, are dropped by `mapNotNull`.
     */
    private fun texts(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    @Test
    fun everyModuleOfTheTabsAndOfPlusOpensItsScreen() {
        val scenario = ui.start()
        // Labels are read before Plus opens, while the bar shows the tabs. Subtracting removes the
        // first "Plus", so the list holds only the tabs to revisit at the end.
        val tabs = texts(isTab) - "Plus"
        ui.click("Plus")
        val titles = ModuleRegistry.all.map { it.title }.toSet()
        // Clickable non-tab nodes whose text is a registered module title are the modules listed
        // on the Plus screen. Tab labels are excluded because they can share a title.
        val more = texts(hasClickAction() and !isTab).filter { it in titles }
        assertTrue(more.size >= 5)
        for (label in more) {
            ui.click(label)
            // "MODULES" disappearing proves the module screen replaced the Plus list. After back,
            // it must reappear before the next label is clicked, or the click would hit the wrong
            // screen.
            gone("MODULES")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            ui.waitFor("MODULES")
        }
        for (label in tabs.reversed()) {
            rule.onAllNodes(isTab and hasText(label)).onFirst().performClick()
            // Waiting for `Selected == true` on that tab checks that the click switched tabs,
            // beyond the node merely existing.
            rule.waitUntil(15_000) { rule.onAllNodes(isTab and hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun homeShowsTheDayAndThePinnedShortcutsAndTheDayTabListsTheDay() {
        // A one-hour event for user 1 on today's date. The day tab later renders it as "08:30 –
        // 09:30".
        server.insert("planning_events", mapOf("user_id" to 1L, "title" to "Réunion de chantier", "start" to "${today}T08:30:00", "end" to "${today}T09:30:00"))
        server.insert("interventions", mapOf("reference" to "INT-0900", "title" to "Remplacement pompe", "status" to "scheduled",
            "intervention_date" to today, "start_time" to "${today}T14:00:00"))
        // Seeds one pinned shortcut in the user's preferences row. Home must show it by its label.
        server.insert("preferences", mapOf("user_id" to 1L, "shortcuts" to listOf(mapOf("type" to "project", "ref" to "p-1", "label" to "Projet Lumière"))))
        ui.start()
        ui.waitFor("Remplacement pompe")
        ui.waitFor("Projet Lumière")
        // Retirer l'accès rapide le désépingle sur le serveur.
        rule.onAllNodes(hasContentDescription("Retirer")).onFirst().performClick()
        gone("Projet Lumière")
        // The row survives with an empty `shortcuts` list. Unpinning writes the list back instead
        // of deleting the preferences row.
        assertEquals(emptyList<Any>(), server.table("preferences").single()["shortcuts"])
        // "Voir tout" leads from home to the day tab. Waiting for it to vanish confirms the screen
        // changed before the day's events are checked.
        ui.click("Voir tout")
        gone("Voir tout")
        ui.waitFor("Réunion de chantier")
        ui.waitFor("08:30 – 09:30")
    }

    @Test
    fun aGedFolderPinnedFromItsScreenShowsOnHomeAndOpensThere() {
        ui.start()
        rule.onAllNodes(isTab and hasText("GED")).onFirst().performClick()
        ui.waitFor("Chantiers")
        // A long press on the folder opens its menu. `onFirst` is used because the label can match
        // more than one node.
        rule.onAllNodes(hasText("Chantiers")).onFirst().performTouchInput { longClick() }
        ui.click("Épingler sur l'accueil")
        ui.waitFor("Épinglé sur l'accueil")
        // Preference values are untyped, so each shortcut map is cast and reduced to a (type, ref)
        // pair. The ref is the string "1", not a number.
        assertEquals(listOf("ged_folder" to "1"), (server.table("preferences").single()["shortcuts"] as List<*>)
            .map { (it as Map<*, *>)["type"] to it["ref"] })
        // Returns to home through the dashboard tab and opens the new shortcut. The folder's file
        // "plan-rdc.pdf" appearing proves the shortcut leads into that folder.
        ui.click("Tableau de bord")
        ui.click("Chantiers")
        ui.waitFor("plan-rdc.pdf")
    }

    /** Taps the switch on the same line as [label] in the customization screen. */
    private fun toggle(label: String) {
        // Scrolling first makes sure the row is composed and its bounds are current before they
        // are read.
        rule.onAllNodes(hasText(label)).onFirst().performScrollTo()
        val row = rule.onAllNodes(hasText(label)).onFirst().fetchSemanticsNode().boundsInRoot
        val switches = rule.onAllNodes(isToggleable()).fetchSemanticsNodes()
        // Picks the first switch whose vertical center lies within the row's bounds widened by 40
        // px on each side. For example, a row spanning 500–560 accepts a switch centered anywhere
        // from 460 to 620.
        val i = switches.indexOfFirst { it.boundsInRoot.center.y in (row.top - 40f)..(row.bottom + 40f) }
        // `fetchSemanticsNodes` returns snapshots that cannot be clicked, so the same query is
        // repeated and indexed. This relies on both queries listing the switches in the same
        // order.
        rule.onAllNodes(isToggleable())[i].performClick()
    }

    @Test
    fun customizesTabsAndHomeCardsThenResetsToTheOrganizationsDefaults() {
        val scenario = ui.start()
        ui.openFromMore("Personnaliser mon appli")
        ui.waitFor("Rétablir les défauts de l'organisation")
        // Les onglets de la barre sont déjà cochés : la barre est pleine, on en retire un pour ajouter les annonces.
        toggle("Suivi des heures")
        toggle("Annonces")
        toggle("Messages non lus")
        ui.waitFor("Enregistré")
        val prefs = server.table("preferences").single()
        // The saved order drops time tracking and appends announcements at the end. The list is
        // compared whole, so its order matters too.
        assertEquals(listOf("home", "messaging", "affaires", "ged", "announcements"), prefs["tabs"])
        assertTrue("unread_messages" in (prefs["home_cards"] as List<*>))
        // Back closes the customization screen. The bar then has to show the new "Annonces" tab
        // taken from the saved preferences.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(15_000) { rule.onAllNodes(isTab and hasText("Annonces")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isTab and hasText("Tableau de bord")).performClick()
        // La carte ajoutée vient en dernier : la liste de l'accueil la compose une fois amenée à l'écran.
        rule.waitUntil(15_000) { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Messages non lus")) }.isSuccess }
        ui.openFromMore("Personnaliser mon appli")
        ui.click("Rétablir les défauts de l'organisation")
        // Resetting to the organization's defaults removes the added tab.
        rule.waitUntil(15_000) { rule.onAllNodes(isTab and hasText("Annonces")).fetchSemanticsNodes().isEmpty() }
        // The preferences row is deleted entirely, rather than overwritten with default values.
        assertTrue(server.table("preferences").isEmpty())
    }

    @Test
    fun aCustomizationTheServerCannotSaveSaysSo() {
        ui.start()
        ui.openFromMore("Personnaliser mon appli")
        ui.waitFor("Rétablir les défauts de l'organisation")
        // The network goes off after the screen has loaded, so only the save request fails.
        ui.network(false)
        toggle("Messages non lus")
        ui.waitFor("Échec de l'enregistrement")
        assertTrue(server.table("preferences").isEmpty())
    }

    /**
     * Every seeded notification is unread and belongs to user 1. The minute of `created_at` is the
     * id, so a higher id sorts as newer: id 22 gives 08:22. Keys in `extra` are added to these
     * defaults, or override them.
     */
    private fun notification(id: Long, title: String, channel: String = "notification", extra: Map<String, Any?> = emptyMap()) =
        server.insert("notifications", mapOf("id" to id, "user_id" to 1L, "channel" to channel, "title" to title, "is_read" to false,
            "created_at" to "2026-12-01T08:%02d:00Z".format(id)) + extra)

    @Test
    fun notificationsListFiltersByChannelPagesAndMarksRead() {
        (1L..22L).forEach { notification(it, "Avis $it", if (it <= 2) "task" else "notification") }
        ui.start()
        // Waits for the text "22", the unread total of the seeded rows, which shows the app has
        // polled the notifications.
        ui.waitFor("22")
        rule.onNode(hasContentDescription("Notifications")).performClick()
        ui.waitFor("Avis 22")
        // Scrolls the list to index 20 to reach "Charger plus". "Avis 2" appears only after that
        // second page loads, which is what proves paging.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Avis 22"))).performScrollToIndex(20)
        rule.onNode(hasText("Charger plus")).performClick()
        ui.waitFor("Avis 2")
        // The filter chip for the task channel shows the unread count of its two rows.
        ui.click("Tâches (2)")
        gone("Avis 22")
        ui.waitFor("Avis 2")
        // Exactly one "Marquer lu" button per unread task.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Marquer lu")).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasText("Marquer lu")).onFirst().performClick()
        // The first button belongs to the newest task, which is id 2 (08:02 is later than 08:01).
        // The lookup passes the id as a string.
        rule.waitUntil(15_000) { server.find("notifications", "id", "2")?.get("is_read") == true }
        ui.waitFor("Tâches (1)")
        rule.onNode(hasContentDescription("Tout lire")).performClick()
        rule.waitUntil(15_000) { server.table("notifications").all { it["is_read"] == true } }
        // Once all rows are read, the chip shows "Tâches" without a count.
        ui.waitFor("Tâches")
    }

    @Test
    fun aNotificationIsDismissedBySwipingAndOpensItsTarget() {
        notification(1, "Nouvelle annonce", extra = mapOf("deep_link" to "krm://announcements"))
        notification(2, "Ancienne alerte")
        ui.start()
        rule.onNode(hasContentDescription("Notifications")).performClick()
        ui.waitFor("Ancienne alerte")
        rule.onNode(hasText("Ancienne alerte")).performTouchInput { swipeLeft() }
        // Swiping left deletes row 2 on the server, not just from the list.
        rule.waitUntil(15_000) { server.table("notifications").none { it["id"] == 2L } }
        ui.click("Nouvelle annonce")
        // Waits for the tab bar to show again, then for "Fermeture de fin d'année", an
        // announcement from the server's default data.
        rule.waitUntil(15_000) { rule.onAllNodes(isTab and hasText("Plus")).fetchSemanticsNodes().isNotEmpty() }
        ui.waitFor("Fermeture de fin d'année")
        // Only row 1 remains, and opening it marked it read.
        rule.waitUntil(15_000) { server.table("notifications").single()["is_read"] == true }
    }

    /**
     * Seeds one pending leave request, id "5", whose two actions come from the server with their
     * own paths. Reject asks for a required "reason" input. The single PDF attachment has a
     * relative `download_url`, which appears in the log as `GET /api/...`.
     */
    private fun leaveToApprove() = server.insert("todo", mapOf(
        "id" to "5", "user_id" to 1L, "kind" to "leave", "type" to "leave", "type_label" to "Congés", "title" to "Congé de Léa Durand",
        "subtitle" to "du 22/12 au 24/12",
        "actions" to listOf(
            mapOf("key" to "approve", "label" to "Approuver", "path" to "api/v1/mobile/todo/5/approve", "primary" to true),
            mapOf("key" to "reject", "label" to "Refuser", "path" to "api/v1/mobile/todo/5/reject", "destructive" to true,
                "input" to mapOf("reason" to "Motif"), "input_required" to listOf("reason")),
        ),
        "attachments" to listOf(mapOf("id" to 1L, "name" to "certificat.pdf", "mime" to "application/pdf", "size" to 2048L,
            "download_url" to "api/v1/mobile/todo/5/attachments/1")),
    ))

    @Test
    fun pendingApprovalOpensItsAttachmentAndIsApprovedWithTheServersAction() {
        leaveToApprove()
        ui.start()
        ui.openFromMore("À valider")
        ui.waitFor("Congé de Léa Durand")
        // `substring = true` lets the click match the attachment row even when it shows more than
        // the bare file name.
        ui.click("certificat.pdf", substring = true)
        rule.waitUntil(15_000) { "GET /api/v1/mobile/todo/5/attachments/1" in server.log }
        ui.click("Approuver")
        rule.waitUntil(15_000) { server.table("todo_decisions").any { it["action"] == "approve" } }
        gone("Congé de Léa Durand")
        assertTrue(server.table("todo").isEmpty())
    }

    @Test
    fun personalPlanningShowsTheChosenDayWeekOrMonth() {
        // Always the 5th of next month: first of this month, plus one month, plus four days. This
        // keeps the leave out of today's day and week views and puts it one "Mois" step ahead.
        val later = LocalDate.now().withDayOfMonth(1).plusMonths(1).plusDays(4).toString()
        server.insert("planning_events", mapOf("user_id" to 1L, "type" to "task", "title" to "Relevé de compteurs", "start" to "${today}T10:00:00"))
        // An all-day leave, unlike the timed task above. The "Tâches" filter later hides it.
        server.insert("planning_events", mapOf("user_id" to 1L, "type" to "leave", "title" to "Congé annuel", "start" to later, "all_day" to true))
        ui.start()
        ui.openFromMore("Planning")
        ui.click("Jour")
        ui.waitFor("Relevé de compteurs")
        ui.click("Semaine")
        ui.waitFor("Relevé de compteurs")
        ui.click("Mois")
        ui.click(">")
        ui.waitFor("Congé annuel")
        // The next month's view must not include today's task.
        assertTrue(rule.onAllNodes(hasText("Relevé de compteurs")).fetchSemanticsNodes().isEmpty())
        ui.click("Tâches")
        gone("Congé annuel")
    }

    @Test
    fun addsASecondAccountSwitchesBackAndRemovesIt() {
        // A second user who can sign in, with password "demo5678" and no permissions.
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Petit", "email" to "hugo@demo.test",
            "password" to "demo5678", "permissions" to emptyList<String>()))
        ui.start()
        ui.click("Plus")
        ui.click("Ajouter un compte")
        ui.waitFor("Continuer")
        // The client code "DEMO" is entered first. Its screen then leads to the e-mail and
        // password form.
        ui.field("Code client").performTextInput("DEMO")
        ui.click("Continuer")
        ui.waitFor("Se connecter")
        ui.field("E-mail").performTextInput("hugo@demo.test")
        ui.field("Mot de passe").performTextInput("demo5678")
        ui.click("Se connecter")
        ui.click("Plus")
        ui.waitFor("Hugo Petit")
        // "Camille Martin" is the account signed in at start. Tapping it switches the session back
        // from Hugo, as the e-mail check shows.
        ui.click("Camille Martin")
        rule.waitUntil(15_000) { ui.app.authRepository.session?.email == "camille@demo.test" }
        // Le changement de compte recharge la config : les modules du « Plus » reviennent avec elle.
        ui.waitFor("Interventions")
        // Exactly one node must carry both Camille's name and the "Compte actif" marker.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Camille Martin") and hasContentDescription("Compte actif")).fetchSemanticsNodes().size == 1 }
        // `onNode` requires a single match, so only the inactive account (Hugo's) may offer
        // "Retirer ce compte". "Retirer" then confirms the removal.
        rule.onNode(hasContentDescription("Retirer ce compte")).performScrollTo().performClick()
        ui.click("Retirer")
        gone("Hugo Petit")
        // Only Camille's session remains saved on the device.
        assertEquals(listOf("camille@demo.test"), ui.app.authRepository.savedSessions().map { it.email })
    }

    @Test
    fun logsOutFromTheMoreTab() {
        ui.start()
        ui.click("Plus")
        ui.click("Se déconnecter")
        // The client code screen ("Continuer") shows after logout.
        ui.waitFor("Continuer")
        // The logout request reached the server.
        assertTrue("POST /api/v1/mobile/auth/logout" in server.log)
        assertEquals(null, ui.app.authRepository.session)
    }

    @Test
    fun switchesToAnotherOrganization() {
        // A second organization the user can switch to. The Plus screen lists it by its name.
        server.insert("tenants", mapOf("uuid" to "9c1d2e3f-0000-4000-8000-000000000002", "name" to "Chantiers Sud", "slug" to "sud"))
        ui.start()
        ui.click("Plus")
        ui.click("Chantiers Sud")
        rule.waitUntil(15_000) { ui.app.authRepository.session?.tenantUuid == "9c1d2e3f-0000-4000-8000-000000000002" }
        ui.waitFor("Plus")
        // At least two config fetches are expected: one at start and one after the switch.
        rule.waitUntil(15_000) { server.log.count { it == "GET /api/v1/mobile/config" } >= 2 }
    }

    @Test
    fun aKrmLinkOpensItsNativeScreen() {
        // Signs in without launching the shell, so the activity below starts straight from the
        // link intent.
        ui.signIn()
        ui.network(true)
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("krm://tickets/1"), ui.app, MainActivity::class.java))
        ui.waitFor("Imprimante hors service", substring = true)
        ui.waitFor("Bourrage papier permanent", substring = true)
    }

    @Test
    fun linksResolveToANativeScreenTheInAppWebViewOrTheBrowser() {
        val base = listOf("https://demo.example.com")
        // The third argument decides whether a module key may open. Here every key may open.
        val all: (String) -> Boolean = { true }
        assertEquals(KrmLinkTarget.Native("tickets/7"), KrmLinkResolver.resolve("krm://tickets/7", base, all))
        // The same link is Rejected when the predicate refuses the "tickets" key.
        assertEquals(KrmLinkTarget.Rejected, KrmLinkResolver.resolve("krm://tickets/7", base, { it != "tickets" }))
        // A URL on a host in `base` opens in the in-app view. A URL on any other host becomes
        // External, keeping the URL unchanged.
        assertTrue(KrmLinkResolver.resolve("https://demo.example.com/admin/reglages/societe", base, all) is KrmLinkTarget.InApp)
        assertEquals(KrmLinkTarget.External("https://www.example.org/doc"), KrmLinkResolver.resolve("https://www.example.org/doc", base, all))
    }

    @Test
    fun aCrashIsLoggedShownAndSharedWithSupport() {
        // The thread dies with an uncaught exception before the app starts. `join` makes sure it
        // has ended before the crash log is opened.
        Thread { throw IllegalStateException("Panne simulée") }.apply { start(); join() }
        ui.start()
        ui.openFromMore("Journal des plantages")
        ui.click("Panne simulée", substring = true)
        ui.click("Transmettre au support")
        // `nextStartedActivity` pops the most recent intent the app started: a chooser wrapping
        // the share intent, whose text carries the crash message.
        val sent = shadowOf(ui.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        val share = sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Panne simulée"))
    }

    @Test
    fun anUpdateIsTakenOnlyFromTheManifestsHostAndWithAWellFormedDigest() {
        val manifest = "https://apps.vendor.example/latest.json"
        // A relative APK path resolves against the manifest's URL.
        assertEquals("https://apps.vendor.example/apk/krm-0.5.0.apk", resolveSameHostApkUrl(manifest, "apk/krm-0.5.0.apk"))
        // Another host gives null.
        assertEquals(null, resolveSameHostApkUrl(manifest, "https://evil.example/krm.apk"))
        // The same host over plain http gives null too.
        assertEquals(null, resolveSameHostApkUrl(manifest, "http://apps.vendor.example/krm.apk"))
        val file = java.io.File.createTempFile("krm", ".apk").apply { writeText("apk") }
        val hex = sha256Hex(file)
        // The "sha256:" prefix and uppercase hex are accepted and compare equal to the hex
        // computed from the file. A bare short string is Invalid.
        assertEquals(ExpectedDigest.Sha256(hex), parseExpectedSha256("sha256:" + hex.uppercase()))
        assertEquals(ExpectedDigest.Invalid, parseExpectedSha256("abc"))
    }

    @Test
    fun theConnectionBannerShowsWhileTheNetworkIsLostAndLeavesOnReconnect() {
        ui.start()
        ui.network(false)
        ui.waitFor("Pas de connexion réseau")
        ui.network(true)
        gone("Pas de connexion réseau")
    }

    @Test
    fun locationSharingIsPausedFromTheMoreTab() {
        ui.start()
        ui.click("Plus")
        ui.waitFor("Mode vie privée")
        // The privacy switch sits on the Plus screen itself. Turning it on writes `enabled = true`
        // in the user's single `location_privacy` row.
        toggle("Mode vie privée")
        rule.waitUntil(15_000) { server.table("location_privacy").singleOrNull()?.get("enabled") == true }
    }

    @Test
    fun anArchivedAffaireIsRestored() {
        // An archived affaire. The Archives list of the Affaires tab must show it.
        server.insert("affaires", mapOf("uuid" to "a7c0ffee-0000-4000-8000-000000000001", "code" to "AFF-90", "name" to "Chantier Rivoli",
            "status" to "termine", "archived_at" to "2026-11-02T10:00:00Z"))
        ui.start()
        // Les onglets du tenant viennent avec sa config, chargée après l'ouverture du shell.
        rule.waitUntil(15_000) { rule.onAllNodes(isTab and hasText("Affaires")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isTab and hasText("Affaires")).performClick()
        ui.click("Archives")
        ui.waitFor("Chantier Rivoli")
        // The first "Restaurer" opens a confirmation. The clickable one with the same text, last
        // in the tree, confirms it.
        ui.click("Restaurer")
        // Counted before confirming, so the check below proves exactly one affaire left the
        // archives.
        val archived = server.table("affaires").count { it["archived_at"] != null }
        rule.onAllNodes(hasText("Restaurer") and hasClickAction()).onLast().performClick()
        ui.waitFor("Affaire restauré.")
        assertEquals(archived - 1, server.table("affaires").count { it["archived_at"] != null })
    }

    @Test
    fun anArchivedContractIsRestored() {
        // The contract row from the default data. The wait below sees the restore only as a change
        // to this same row map.
        val contract = server.find("maint_contracts", "reference", "MC-0003")!!
        ui.start()
        ui.openFromMore("Maintenance")
        ui.click("Archives")
        ui.waitFor("Alarme ancien dépôt")
        ui.click("Restaurer")
        rule.onAllNodes(hasText("Restaurer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { contract["archived_at"] == null }
    }

    @Test
    fun aNewNotificationPopsUpAsABubbleByItsLevel() {
        ui.start()
        // Seules les notifications arrivées après le premier relevé de l'app s'annoncent.
        rule.waitUntil(15_000) { "GET /api/v1/mobile/notifications" in server.log }
        notification(1, "Fuite de gaz signalée", extra = mapOf("level" to "critical"))
        notification(2, "Rapport hebdomadaire disponible", extra = mapOf("level" to "discreet"))
        // Going to Plus and back to the dashboard lands on the home screen, where the bubble must
        // show.
        ui.click("Plus")
        rule.onNode(isTab and hasText("Tableau de bord")).performClick()
        ui.waitFor("Fuite de gaz signalée")
        // A notification at the discreet level produces no bubble.
        assertTrue(rule.onAllNodes(hasText("Rapport hebdomadaire disponible")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun editingARecordHoldsItsEditLockAndTellsOfChangesSetAsideMeanwhile() {
        ui.start()
        ui.openFromMore("Tickets")
        ui.click("Imprimante hors service", substring = true)
        ui.click("Modifier")
        // Opening the edit form takes a lock on the ticket for user 1.
        rule.waitUntil(15_000) { server.table("edit_locks").any { it["type"] == "ticket" && it["user_id"] == 1L } }
        // Hugo a voulu modifier la fiche pendant ce temps : ses modifications sont mises de côté, le battement suivant le dit.
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Petit", "email" to "hugo@demo.test"))
        // The draft points to the ticket by its uuid, not its numeric id.
        server.insert("edit_lock_drafts", mapOf("type" to "ticket", "record_id" to server.find("tickets", "id", "1")!!["uuid"], "user_id" to 2L,
            "reason" to "lost", "status" to "open", "fields" to mapOf("subject" to "Imprimante réparée")))
        // Advancing the composition clock by 30 s lets the next heartbeat run. That heartbeat
        // reports the set-aside draft.
        rule.mainClock.advanceTimeBy(30_000)
        ui.waitFor("Hugo Petit a voulu modifier cette fiche", substring = true)
    }

    /**
     * Seeds one Android release with a relative APK URL and a 64-character hex digest, and returns
     * the inserted row so tests can edit it later.
     */
    private fun release(name: String, code: Int, mandatory: Boolean) = server.insert("app_releases", mapOf("platform" to "android",
        "version_name" to name, "version_code" to code, "url" to "apk/krm-$name.apk", "sha256" to "ab".repeat(32), "mandatory" to mandatory))

    @Test
    fun aNewerVersionInTheManifestIsOfferedFromTheMoreTab() {
        release("0.4.5", 18, mandatory = false)
        ui.start()
        ui.click("Plus")
        ui.click("Vérifier les mises à jour")
        // The check reads the `app_releases` entry and offers its version name.
        ui.waitFor("Version 0.4.5 disponible")
        ui.waitFor("Télécharger et installer")
    }

    @Test
    fun aRequiredVersionAboveTheAppsKeepsItBehindTheUpdateGate() {
        release("0.5.0", 20, mandatory = true)
        // Both caches are emptied before launch, so the activity reads the config and releases
        // from the server.
        ApiReadCache.clear()
        OfflineReadCache.clearAll()
        ui.signIn()
        ui.network(true)
        ActivityScenario.launch(MainActivity::class.java)
        ui.waitFor("Mise à jour requise")
        ui.click("Vérifier les mises à jour")
        ui.waitFor("Version 0.5.0 disponible")
        // No "Plus" anywhere shows that the shell stays hidden behind the gate.
        assertTrue(rule.onAllNodes(hasText("Plus")).fetchSemanticsNodes().isEmpty())
    }

    // Un champ de saisie dans une boîte de dialogue bloque Robolectric au-delà de 320 dp de large (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun aDecisionRefusedForStepUpAsksThePasswordThenIsReplayed() {
        leaveToApprove()
        // Marks the approve path as requiring password confirmation before the server accepts it.
        server.insert("step_up_routes", mapOf("path" to "api/v1/mobile/todo/5/approve"))
        ui.start()
        ui.openFromMore("À valider")
        ui.click("Approuver")
        ui.waitFor("Confirmer votre identité")
        // A wrong password keeps the dialog open with an error. The field is then cleared and the
        // right password typed.
        ui.field("Mot de passe").performTextInput("faux")
        ui.click("Confirmer")
        ui.waitFor("Mot de passe incorrect.")
        ui.field("Mot de passe").performTextClearance()
        ui.field("Mot de passe").performTextInput("demo1234")
        ui.click("Confirmer")
        // Approve is not tapped again: the refused decision is sent again after confirmation.
        rule.waitUntil(15_000) { server.table("todo_decisions").any { it["action"] == "approve" } }
        gone("Confirmer votre identité")
        gone("Congé de Léa Durand")
    }

    @Test
    fun aChangeMadeOfflineIsQueuedThenItsConflictOnReplayIsShownAndResolved() {
        ui.start()
        ui.openFromMore("Interventions")
        ui.click("Dépannage chaudière", substring = true)
        // The network goes off after the detail has loaded, so starting the intervention can only
        // be queued.
        ui.network(false)
        ui.click("Démarrer l'intervention")
        ui.waitFor("1 envoi en attente")
        // Entre-temps, l'intervention a été terminée par quelqu'un d'autre.
        val row = server.find("interventions", "reference", "INT-0001")!!
        // The server row now disagrees with the queued change, so replaying it on reconnect raises
        // a conflict.
        row["status"] = "completed"
        ui.network(true)
        ui.click("1 envoi en conflit")
        ui.waitFor("En conflit")
        // The conflict shows the server's status by its label.
        ui.waitFor("Sur le serveur : Terminée")
        ui.click("Garder ma version")
        // Keeping the local version re-sends the start, and the server row becomes `in_progress`.
        rule.waitUntil(15_000) { row["status"] == "in_progress" }
        gone("En conflit")
    }

    /** Le Keystore manque sous Robolectric : la copie hors ligne est gardée en mémoire, en clair. */
    private fun keepOfflineCopiesInMemory() {
        // A `ConcurrentHashMap` lets reads and writes from any thread share the map.
        val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
        val storage = object : OfflineReadStorage {
            override fun write(name: String, data: ByteArray) { files[name] = data }
            override fun read(name: String) = files[name]
            override fun delete(name: String) { files.remove(name) }
            // Each entry is listed with its byte size and the current time as its timestamp.
            override fun list() = files.map { (k, v) -> OfflineReadStorage.Stored(k, v.size.toLong(), System.currentTimeMillis()) }
            override fun deleteAll() = files.clear()
        }
        // Returns its input unchanged in both directions.
        val plain = object : OfflineCipher {
            override fun seal(plain: ByteArray) = plain
            override fun open(sealed: ByteArray) = sealed
        }
        // Besides storage and cipher, the core receives the current time and a constant of 86 400
        // 000 ms, which is 24 hours.
        OfflineReadCache.installCoreForTest(OfflineReadCore(storage, plain, { System.currentTimeMillis() }, { 86_400_000L }))
    }

    @Test
    fun anInterventionReadOnceIsStillShownOffline() {
        // Dating INT-0001 today puts it on the home screen, where it is tapped straight after
        // start.
        server.find("interventions", "reference", "INT-0001")!!["intervention_date"] = today
        val scenario = ui.start()
        // Installed before the first read, so that read's offline copy lands in the in-memory map.
        keepOfflineCopiesInMemory()
        ui.click("Dépannage chaudière", substring = true)
        // The "Intervenant" label shows that the detail loaded.
        ui.waitFor("Intervenant")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        ui.network(false)
        ApiReadCache.clear() // plus rien de frais en mémoire : seule la copie hors ligne reste
        ui.click("Dépannage chaudière", substring = true)
        // The offline banner proves the detail came from the offline copy.
        ui.waitFor("Hors ligne — données du", substring = true)
        ui.waitFor("Intervenant")
    }

    @Test
    fun theDevicesPushTokenReachesTheServerAndIsForgottenAtLogout() {
        ui.start()
        // Firebase creates the messaging service and hands it the renewed token.
        org.robolectric.Robolectric.buildService(com.renmefen.mobile.data.KrmMessagingService::class.java).create().get().onNewToken("fcm-1")
        // The token is stored for user 1.
        rule.waitUntil(10_000) { server.find("push_tokens", "user_id", "1")?.get("token") == "fcm-1" }
        ui.click("Plus")
        ui.click("Se déconnecter")
        // Logging out removes it from the server.
        rule.waitUntil(10_000) { server.table("push_tokens").isEmpty() }
    }

    @Test
    fun aRecordHeldByAnotherIsTakenOverAndTheirSetAsideChangesAreTakenBack() {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Petit", "email" to "hugo@demo.test"))
        val ticket = server.find("tickets", "id", "1")!!["uuid"]
        // The lock is put into the table directly as a mutable row. It is held by user 2 from a
        // web session and keyed by the ticket's uuid under "id".
        server.table("edit_locks").add(mutableMapOf("type" to "ticket", "id" to ticket, "session_id" to "web-hugo", "user_id" to 2L))
        server.insert("edit_lock_drafts", mapOf("type" to "ticket", "record_id" to ticket, "user_id" to 2L, "reason" to "lost", "status" to "open",
            "fields" to mapOf("subject" to "Imprimante réparée")))
        ui.start()
        ui.openFromMore("Tickets")
        ui.click("Imprimante hors service", substring = true)
        ui.click("Modifier")
        ui.click("Voir ses modifications")
        // The diff lists each set-aside field as "name : current → proposed".
        ui.waitFor("subject : Imprimante hors service → Imprimante réparée", substring = true)
        ui.click("Fermer")
        ui.click("Reprendre la main")
        // Taking over leaves a single lock row, now owned by user 1.
        rule.waitUntil(15_000) { server.table("edit_locks").single()["user_id"] == 1L }
        ui.click("Reprendre ses modifications")
        // Taking back Hugo's changes marks his draft `applied`.
        rule.waitUntil(15_000) { server.table("edit_lock_drafts").single()["status"] == "applied" }
    }

    @Test
    fun anUpdateIsDownloadedOverHttpsHandedToTheInstallerAndRefusedWhenItsDigestDiffers() {
        // Kept so the digest and version code can be edited after insertion.
        val published = release("0.4.5", 18, mandatory = false)
        published["sha256"] = java.security.MessageDigest.getInstance("SHA-256").digest("KRM 0.4.5 (18)".toByteArray()).joinToString("") { "%02x".format(it) }
        ui.start()
        // Allows the app to request package installs. The tap below then has to end at the
        // installer.
        shadowOf(ui.app.packageManager).setCanRequestPackageInstalls(true)
        ui.click("Plus")
        ui.click("Vérifier les mises à jour")
        ui.click("Télécharger et installer")
        rule.waitUntil(15_000) { shadowOf(ui.app).peekNextStartedActivity() != null }
        val install = shadowOf(ui.app).nextStartedActivity
        // The installer intent carries the APK MIME type. Its URI names the file saved under
        // `cacheDir/updates`, which holds the served content.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("KRM 0.4.5 (18)", java.io.File(ui.app.cacheDir, "updates/" + install.data!!.lastPathSegment).readText())
        // Le fichier servi change sous la même annonce : son empreinte ne correspond plus, rien n'est installé.
        published["version_code"] = 19L
        ui.click("Télécharger et installer")
        ui.waitFor("installation annulée", substring = true)
        // No installer intent was started.
        assertEquals(null, shadowOf(ui.app).nextStartedActivity)
    }

    @Test
    fun notificationLevelsAndEnumLabelsComeFromTheInstance() {
        // Instance labels replace the app's own: the level label and one status label.
        server.find("notification_levels", "key", "critical")!!["label"] = "Alerte rouge"
        server.table("enums").first { it["domain"] == "intervention_status" && it["key"] == "scheduled" }["label"] = "Programmée"
        val scenario = ui.start()
        rule.waitUntil(15_000) { "GET /api/v1/mobile/notifications" in server.log }
        notification(1, "Fuite de gaz signalée", extra = mapOf("level" to "critical"))
        ui.openFromMore("Interventions")
        ui.waitFor("Programmée")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(isTab and hasText("Tableau de bord")).performClick()
        // The bubble shows the level's label in uppercase.
        ui.waitFor("ALERTE ROUGE")
    }

    @Test
    fun locationSharingTurnedOnSendsThePositionsToTheServer() {
        // Granted before start, so turning sharing on needs no permission prompt.
        shadowOf(ui.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ui.start()
        ui.click("Plus")
        toggle("Partager ma position pendant mes heures de travail")
        rule.waitUntil(15_000) { LocationTracker.isRunning }
        // A GPS fix with 8 m accuracy and the current time. The check below looks for exactly its
        // latitude.
        shadowOf(ui.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 45.764; longitude = 4.8357; accuracy = 8f; time = System.currentTimeMillis() })
        // Couper le partage envoie les positions encore en attente.
        toggle("Partager ma position pendant mes heures de travail")
        // Le suivi envoie depuis le fil principal de l'app, que Robolectric ne fait tourner qu'à la demande.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); server.table("locations").any { (it["lat"] as? Number)?.toDouble() == 45.764 && it["user_id"] == 1L } }
    }

    /**
     * Walks the view tree depth-first and collects every `WebView`. Any other view without
     * children yields an empty list.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun aNotificationWithAnInstanceUrlOpensInTheInAppWebView() {
        notification(1, "Réglages de la société", extra = mapOf("deep_link" to "/admin/reglages/societe"))
        val scenario = ui.start()
        rule.onNode(hasContentDescription("Notifications")).performClick()
        ui.click("Réglages de la société")
        rule.waitUntil(15_000) {
            var url: String? = null
            // `onActivity` runs the block on the main thread and copies the last URL loaded by the
            // first `WebView` into `url`. `url` stays null until one exists.
            scenario.onActivity { a -> url = webViews(a.window.decorView).firstOrNull()?.let { shadowOf(it).lastLoadedUrl } }
            url?.endsWith("/admin/reglages/societe") == true
        }
        // No other activity was started, so the link did not leave the app.
        assertEquals(null, shadowOf(ui.app).nextStartedActivity)
    }
}
