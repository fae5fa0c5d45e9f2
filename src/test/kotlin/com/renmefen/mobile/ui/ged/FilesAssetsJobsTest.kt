/*
 * End-to-end tests for the document store (GED), the fleet, stock and map screens, against the
 * shared StandIn server reset for each test. The small private helpers wait on the Compose
 * semantics tree, press icons through their semantic click action, long-press, type and wait for
 * text to disappear. Most tests act through the UI and then check rows and the request log on the
 * server. Some flows use a dialog that keeps Compose from going idle under Robolectric. Those call
 * the app's repositories directly, then use the UI only to check what is shown.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.GeoFix
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import com.renmefen.mobile.data.WireDates
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** GED, parc, stock, carte et formulaires serveur : les travaux de l'utilisateur depuis le démarrage de l'app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FilesAssetsJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * The helper waits until a node with this content description exists, then runs its semantic
     * `OnClick` action instead of injecting a touch. It then waits for idle, so the next step sees
     * the resulting state.
     */
    private fun icon(desc: String) { rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(desc)).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun longPress(text: String) { ui.waitFor(text); rule.onAllNodes(hasText(text)).onFirst().performTouchInput { longClick() }; rule.waitForIdle() }
    /**
     * `type` picks the first editable node whose text matches the label.
     */
    private fun type(label: String, value: String) { ui.waitFor(label); rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(value) }
    /**
     * `gone` waits until no node matches, for example after a filter or a delete.
     */
    private fun gone(text: String, substring: Boolean = false) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
    /** Dans la feuille ouverte par-dessus l'écran (l'écran derrière en montre [shownBehind]) : le dernier nœud cliquable portant [text]. */
    private fun pick(text: String, shownBehind: Int) {
        // The helper waits until there are more matches than the screen behind shows, so the
        // sheet's own copy is present. Later nodes sit on top, so the last one is clicked. For
        // example, with "Photos" shown once in the folder list, it waits for 2 matches and clicks
        // the second.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size > shownBehind }
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick(); rule.waitForIdle()
    }

    @Test fun browsesFoldersDownToAFileAndBackThroughTheBreadcrumb() {
        ui.start(); ui.click("GED")
        ui.click("Chantiers")
        ui.waitFor("plan-rdc.pdf")
        ui.click("Photos")
        ui.waitFor("facade.jpg")
        ui.click("Chantiers")
        ui.waitFor("plan-rdc.pdf")
    }

    @Test fun searchAndTypeFilterNarrowTheFiles() {
        ui.start(); ui.click("GED"); ui.click("Chantiers"); ui.waitFor("plan-rdc.pdf")
        ui.click("Images")
        // The "Images" type filter must hide the PDF.
        gone("plan-rdc.pdf")
        ui.click("Tous"); ui.waitFor("plan-rdc.pdf")
        type("Rechercher un fichier…", "facade")
        ui.waitFor("facade.jpg"); gone("plan-rdc.pdf")
    }

    @Test fun aRestrictedFolderShowsItsNotice() {
        ui.start(); ui.click("GED"); ui.click("Direction")
        ui.waitFor("Dossier à accès restreint", substring = true)
    }

    @Test fun aFileGoesToTheTrashAndIsRestoredFromIt() {
        ui.start(); ui.click("GED"); ui.click("Chantiers")
        longPress("plan-rdc.pdf"); ui.click("Mettre à la corbeille")
        gone("plan-rdc.pdf")
        icon("Corbeille"); ui.waitFor("plan-rdc.pdf")
        icon("Restaurer")
        gone("plan-rdc.pdf")
        // After restore, the row must still exist with `deleted_at` cleared.
        assertNull(server.find("media_files", "original_filename", "plan-rdc.pdf")!!["deleted_at"])
    }

    @Test fun aFileIsMovedAndAnImageCopiedAndRotated() {
        ui.start(); ui.click("GED"); ui.click("Chantiers")
        longPress("plan-rdc.pdf"); ui.click("Déplacer")
        ui.waitFor("Déplacer vers…"); pick("Photos", shownBehind = 1)
        // The move is checked on the server as `folder_id` 2L, the id the "Photos" folder is
        // expected to have.
        rule.waitUntil(15_000) { server.find("media_files", "original_filename", "plan-rdc.pdf")!!["folder_id"] == 2L }
        gone("plan-rdc.pdf")
        ui.click("Photos"); longPress("facade.jpg"); ui.click("Pivoter")
        // A single "Pivoter" must store a rotation of 90.
        rule.waitUntil(15_000) { server.find("media_files", "original_filename", "facade.jpg")!!["rotation"] == 90 }
        longPress("facade.jpg"); ui.click("Copier"); ui.waitFor("Copier vers…"); pick("Chantiers", shownBehind = 1)
        // A copy adds a second row with the same file name, so the test counts 2 rows.
        rule.waitUntil(15_000) { server.table("media_files").count { it["original_filename"] == "facade.jpg" } == 2 }
    }

    @Test fun aTrashedFileIsDeletedForGood() {
        // Setting `deleted_at` directly puts the file in the trash without going through the UI.
        server.find("media_files", "original_filename", "plan-rdc.pdf")!!["deleted_at"] = "2026-12-10T08:00:00Z"
        ui.start(); ui.click("GED"); icon("Corbeille")
        ui.waitFor("plan-rdc.pdf"); icon("Supprimer définitivement")
        ui.waitFor("Supprimer définitivement ?")
        // The confirmation is looked up only inside the dialog, so the trash row's own delete icon
        // is not clicked again.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and hasText("Supprimer", substring = true)).onLast().performClick()
        gone("plan-rdc.pdf")
        // A permanent delete must remove the row itself, not just mark it.
        assertNull(server.find("media_files", "original_filename", "plan-rdc.pdf"))
    }

    @Test fun aMultiSelectionIsDeletedAfterConfirmation() {
        ui.start(); ui.click("GED"); ui.click("Chantiers"); ui.waitFor("plan-rdc.pdf")
        icon("Sélection multiple"); ui.click("plan-rdc.pdf")
        ui.waitFor("1 sélectionné(s)")
        icon("Supprimer"); ui.waitFor("Supprimer la sélection ?")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
        gone("plan-rdc.pdf")
        // A deletion from a multi-selection only marks the file as trashed: the row stays with
        // `deleted_at` set.
        assertTrue(server.find("media_files", "original_filename", "plan-rdc.pdf")!!["deleted_at"] != null)
    }

    // « Modifier le lien » s'ouvre dans une boîte de dialogue à champ de texte, qui ne devient pas inactive sous
    // Robolectric : l'enregistrement passe un niveau plus bas, par le dépôt de l'app ; la feuille rouverte montre le lien modifié.
    @Test fun aShareLinkIsCreatedForAFileThenEdited() {
        ui.start(); ui.click("GED"); ui.click("Chantiers")
        longPress("plan-rdc.pdf"); ui.click("Lien de partage")
        ui.click("Créer le lien")
        rule.waitUntil(15_000) { server.table("media_share_links").isNotEmpty() }
        val link = server.table("media_share_links").single()
        // The link must cover exactly one file, the uuid of `plan-rdc.pdf`.
        assertEquals(listOf("c0ffee00-0000-4000-8000-000000000001"), link["file_uuids"])
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Modifier le lien")).fetchSemanticsNodes().isNotEmpty() }
        val day = LocalDate.now().plusDays(7)
        // The test waits for the "Modifier le lien" icon first, so the link exists in the open
        // sheet before it is changed through the repository.
        runBlocking { GedRepository(ui.app.authRepository.session!!).updateShareLink(link["id"] as Long,
            mapOf("label" to "Plans client", "max_downloads" to 5, "expires_at" to WireDates.endOfDayIso(day))) }
        // The sheet is closed through its semantic `Dismiss` action, and `gone` confirms it has
        // left the tree.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).onFirst().performSemanticsAction(SemanticsActions.Dismiss)
        gone("Créer le lien")
        longPress("plan-rdc.pdf"); ui.click("Lien de partage")
        ui.waitFor("Plans client")
        // The reopened sheet must show the expiry date in dd/MM/yyyy, with 0 downloads out of the
        // maximum of 5.
        ui.waitFor("expire le ${day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} · 0 télécharg. / 5")
    }

    // Appareil photo, galerie et sélecteur de fichiers sont des applications du téléphone : l'envoi qu'ils déclenchent,
    // par le dépôt de l'app, puis le fichier vu dans son dossier.
    @Test fun photosAreUploadedWithTheirLocationAndShownInTheFolder() {
        runBlocking {
            // One JPEG is uploaded into folder 2L with a position and address. The asserts below
            // check that both were stored on the row.
            GedRepository(ui.signIn()).upload(listOf(PendingUpload("reserve-1.jpg", byteArrayOf(1, 2, 3), "image/jpeg")), 2L,
                GeoFix(45.76, 4.83, "12 rue des Artisans, Lyon"))
        }
        val stored = server.find("media_files", "original_filename", "reserve-1.jpg")!!
        assertEquals(2L, stored["folder_id"]); assertEquals("12 rue des Artisans, Lyon", stored["geo_address"])
        ui.start(); ui.click("GED"); ui.click("Chantiers"); ui.click("Photos")
        // The Photos folder must list the uploaded file next to the seeded `facade.jpg`.
        ui.waitFor("reserve-1.jpg"); ui.waitFor("facade.jpg")
    }

    // Le nom se saisit dans une boîte de dialogue ouverte depuis une feuille, qui ne devient pas inactive sous
    // Robolectric, et les feuilles empilées n'y sont pas fiables : versions, usages, renommage, annotation et envoi
    // par e-mail un niveau plus bas, par le dépôt de l'app.
    @Test fun aFileIsRenamedAnnotatedAndMailedToACustomerContact() = runBlocking {
        // `signIn` gives the session for the repository, and no screen is started in this test.
        val ged = GedRepository(ui.signIn())
        val uuid = "c0ffee00-0000-4000-8000-000000000001"
        // Versions and usages are attached to the row by hand, so the repository calls have data
        // to return.
        server.find("media_files", "uuid", uuid)!!.apply {
            put("versions", listOf(mapOf("id" to 1, "version_number" to 1, "original_filename" to "plan-rdc-v1.pdf", "note" to "Avant reprise")))
            put("usage", listOf(mapOf("type" to "affaire", "label" to "Affaire AFF-001 · Chantier Dupont")))
        }
        assertEquals(listOf("Avant reprise"), ged.versions(uuid).items!!.map { it.note })
        assertEquals(listOf("Affaire AFF-001 · Chantier Dupont"), ged.usage(uuid).map { it.label })
        ged.rename(uuid, "plan-rdc-indice-B.pdf")
        // The same file is renamed and then has its metadata updated. The later `file` read must
        // reflect both changes.
        ged.update(uuid, GedFileUpdateBody("Plan RDC", null, null, "Indice B", listOf("plans"), 45.75, 4.83, "Lyon", false))
        val file = ged.file(uuid)
        assertEquals("plan-rdc-indice-B.pdf", file.displayName)
        assertEquals(listOf("plans"), file.tags!!.map { it.name })
        val contact = ged.searchShareRecipients("Durand").first().contacts!!.single()
        assertEquals("jean@durand-batiment.fr", contact.email)
        // Sending with no recipient must fail with an `ApiException` whose code is `VALIDATION`.
        // The send with the contact's address must then record exactly one email.
        val refused = runCatching { ged.shareByEmail("user", emptyList(), "Plan", "Ci-joint", listOf(uuid), emptyList()) }.exceptionOrNull()
        assertEquals("VALIDATION", (refused as ApiException).code)
        ged.shareByEmail("user", listOf(contact.email), "Plan", "Ci-joint", listOf(uuid), emptyList())
        assertEquals(listOf(contact.email), server.table("media_share_emails").single()["to"])
    }

    // Sans taille d'écran dans les qualificatifs : avec une, le champ de recherche de la boîte de dialogue empêche
    // Compose de devenir inactif sous Robolectric (robolectric#8460).
    @Config(qualifiers = "xhdpi")
    @Test fun aFolderIsSharedWithAColleague() {
        // Adding a second user gives the share dialog a colleague to pick.
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test", "password" to "x"))
        ui.start(); ui.click("GED")
        longPress("Chantiers"); ui.click("Partager avec des collègues")
        ui.click("Hugo Bernard")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitUntil(15_000) { server.find("media_folders", "name", "Chantiers")!!["shared_with"] != null }
        // `shared_with` holds maps whose `id` is read as `Number` and converted to Long. The ids
        // can then be compared whatever numeric type the server stores.
        assertEquals(listOf(2L), (server.find("media_folders", "name", "Chantiers")!!["shared_with"] as List<*>).map { ((it as Map<*, *>)["id"] as Number).toLong() })
    }

    @Test fun aFileIsComparedWithAnEarlierVersion() {
        // The current file and its version 1 each get a text body that differs only on its second
        // line.
        server.find("media_files", "original_filename", "plan-rdc.pdf")!!.apply {
            put("text", "Plan RDC\nIndice B")
            put("versions", listOf(mapOf("id" to 1, "version_number" to 1, "original_filename" to "plan-rdc-v1.pdf", "text" to "Plan RDC\nIndice A")))
        }
        ui.start(); ui.click("GED"); ui.click("Chantiers")
        longPress("plan-rdc.pdf"); ui.click("Versions")
        ui.waitFor("plan-rdc-v1.pdf"); icon("Comparer")
        // The compare view must show the current line with "−" and the older line with "+".
        ui.waitFor("− Indice B"); ui.waitFor("+ Indice A")
    }

    // La fiche d'un appel d'offres montre, dans sa section « Documents », les fichiers de son dossier GED.
    @Test fun anotherRecordShowsItsDocuments() {
        // The user gets both the `affaires.view` and `media.view` permissions, and the tender is
        // linked to GED folder 1L.
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("affaires.view", "media.view")
        server.find("appels_offres", "code", "AO-1")!!["ged"] = mapOf("root_folder_id" to 1L)
        ui.start(); ui.openFromMore("Appels d'offres")
        ui.click("AO-1 · Rénovation école Jaurès", substring = true)
        ui.waitFor("Modifier l'en-tête")
        rule.waitUntil(15_000) {
            val lists = rule.onAllNodes(hasScrollToIndexAction())
            // The Documents section can be in any scrollable list on the record. Each poll tries
            // every list until one can scroll to the file.
            lists.fetchSemanticsNodes().indices.any { i -> runCatching { lists[i].performScrollToNode(hasText("plan-rdc.pdf")) }.isSuccess }
        }
        ui.waitFor("plan-rdc.pdf")
    }

    // ---- Parc

    @Test fun searchesTheFleetAndOpensAVehicle() {
        ui.start(); ui.openFromMore("Parc")
        ui.waitFor("AB-123-CD", substring = true)
        type("Immatriculation, marque…", "Partner")
        // Typing "Partner" must filter out the vehicle whose row shows AB-123-CD.
        gone("AB-123-CD", substring = true)
        ui.click("EF-456-GH", substring = true)
        ui.waitFor("Peugeot · Partner · 2019"); ui.waitFor("91 400 km")
    }

    @Test fun createsAVehicleAfterTheRequiredFieldsAreRefused() {
        ui.start(); ui.openFromMore("Parc"); ui.waitFor("AB-123-CD", substring = true)
        icon("Nouveau véhicule")
        ui.click("Créer le véhicule")
        ui.waitFor("obligatoire", substring = true)
        // The request log must hold no create request after the refused attempt. So the required
        // fields are checked before anything is sent.
        assertTrue(server.log.none { it == "POST /api/v1/mobile/fleet/vehicles" })
        type("Immatriculation *", "GH-789-IJ"); type("Marque *", "Iveco"); type("Modèle *", "Daily")
        ui.click("Créer le véhicule")
        rule.waitUntil(15_000) { server.find("vehicles", "registration_number", "GH-789-IJ") != null }
        assertEquals("Iveco", server.find("vehicles", "registration_number", "GH-789-IJ")!!["brand"])
        // After creation, the new vehicle must appear in the list as "Iveco Daily".
        ui.waitFor("Iveco Daily", substring = true)
    }

    @Test fun deletesAVehicleFromItsSheet() {
        ui.start(); ui.openFromMore("Parc"); ui.click("EF-456-GH", substring = true)
        icon("Actions"); ui.click("Supprimer")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitUntil(15_000) { server.find("vehicles", "registration_number", "EF-456-GH") == null }
    }

    // ---- Stock

    @Test fun theBelowMinimumChipKeepsTheItemsToReorder() {
        ui.start(); ui.openFromMore("Stock")
        ui.waitFor("Disjoncteur 16 A")
        ui.click("Sous le minimum")
        // Only items below their minimum stock stay under the chip. The circuit breaker must
        // disappear while the cable stays.
        gone("Disjoncteur 16 A"); ui.waitFor("Câble R2V 3G2,5")
    }

    @Test fun anItemShowsItsWarehousesAndMovements() {
        ui.start(); ui.openFromMore("Stock"); ui.click("Câble R2V 3G2,5")
        ui.waitFor("Dépôt central"); ui.waitFor("Camion 2")
        ui.waitFor("Consommation")
    }

    // ---- Carte

    @Test fun theMapListsVehiclesRefreshesThemAndOpensAPointSheet() {
        ui.start(); ui.openFromMore("Carte")
        ui.click("Positions véhicules")
        // Showing vehicle positions must trigger a refresh request, checked in the server's
        // request log.
        rule.waitUntil(15_000) { "POST /api/v1/mobile/map/refresh-vehicles" in server.log }
        ui.click("AB-123-CD")
        ui.waitFor("Immatriculation")
        // Opening a point's sheet must have fetched its detail with a GET.
        assertTrue(server.log.any { it.startsWith("GET /api/v1/mobile/map/detail") })
    }

    @Test fun theMapSortsPointsByDistanceFromThePhone() {
        // EF-456-GH is moved to Paris, and the phone is placed in Paris too through a granted
        // permission and a simulated GPS fix.
        server.find("vehicles", "registration_number", "EF-456-GH")!!["position"] = mapOf("address" to "Paris", "lat" to 48.8566, "lng" to 2.3522)
        shadowOf(ui.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ui.app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = System.currentTimeMillis() })
        ui.start(); ui.openFromMore("Carte")
        ui.waitFor("EF-456-GH")
        // `top` compares the vertical position of the first node carrying the text.
        fun top(text: String) = rule.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot.top
        // Before the distance sort, AB-123-CD is listed above EF-456-GH. After "Près de moi", the
        // nearer EF-456-GH must rise above it.
        assertTrue(top("AB-123-CD") < top("EF-456-GH"))
        ui.click("Près de moi")
        ui.waitFor("Tous les points")
        rule.waitUntil(15_000) { top("EF-456-GH") < top("AB-123-CD") }
    }
}
