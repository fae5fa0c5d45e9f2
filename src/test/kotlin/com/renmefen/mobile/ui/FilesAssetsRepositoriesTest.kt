/*
 * Drives the fleet, stock, map and document repositories, the server form-schema cache and the
 * field-error mapping against StandIn.shared. Each test signs in once through AuthRepository and
 * builds every repository from the stored session. It then writes through a repository and reads
 * back through it, or inspects the server's rows and request log.
 */
package com.renmefen.mobile.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthRepository
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.fleet.FleetRepository
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.map.MapRepository
import com.renmefen.mobile.ui.stock.StockRepository
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Parc, stock, carte et GED contre le stand-in : ce que l'app écrit est ce qu'elle relit. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FilesAssetsRepositoriesTest {
    /**
     * JUnit builds a new instance for each test method, so this reset runs before every test.
     */
    private val server = StandIn.shared.also { it.reset() }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * resolve is called before login, and the session is read back through a second SessionStore
     * over the same context; the !! makes construction fail if nothing was stored.
     */
    private val session: SessionStore.Session = runBlocking {
        val auth = AuthRepository(SessionStore(context))
        auth.resolve("DEMO")
        auth.login("camille@demo.test", "demo1234")
        SessionStore(context).load()!!
    }

    /**
     * The list query filters on the registration prefix and asks for page 1, so after delete the
     * same query must come back empty.
     */
    @Test
    fun aVehicleIsCreatedEditedAndDeleted() = runBlocking {
        val fleet = FleetRepository(session)
        val uuid = fleet.create(mapOf("registration_number" to "GH-789-IJ", "brand" to "Iveco", "model" to "Daily", "status" to "available", "vin" to null))
        assertEquals("Iveco Daily", fleet.list("GH-789", null, null, 1).items!!.single().brandModel)
        fleet.update(uuid, mapOf("current_odometer" to 1200L))
        assertEquals(1200L, fleet.show(uuid).odometer)
        fleet.delete(uuid)
        assertTrue(fleet.list("GH-789", null, null, 1).items!!.isEmpty())
    }

    /**
     * An empty registration must raise an ApiException with code VALIDATION and a
     * registration_number key in fieldErrors; reaching fail() means the create was accepted.
     */
    @Test
    fun aVehicleWithoutRegistrationGetsTheFieldError() = runBlocking {
        try {
            FleetRepository(session).create(mapOf("registration_number" to ""))
            fail()
        } catch (e: ApiException) {
            assertEquals("VALIDATION", e.code)
            assertTrue("registration_number" in e.fieldErrors)
        }
    }

    /**
     * With the second list argument set to true only one SKU is expected; a text search then finds
     * one item whose detail has two positions and a quantity of 345.0, within 0.001.
     */
    @Test
    fun theBelowMinimumFilterKeepsOnlyItemsUnderTheirThreshold() = runBlocking {
        val stock = StockRepository(session)
        assertEquals(listOf("CAB-3G25"), stock.list(null, true, 1).items!!.map { it.sku })
        val item = stock.show(stock.list("Câble", false, 1).items!!.single().uuid)
        assertEquals(2, item.positions!!.size)
        assertEquals(345.0, item.quantity!!, 0.001)
    }

    /**
     * The marker's ref feeds detail, whose first field must be the registration, and
     * refreshVehicles must report one vehicle.
     */
    @Test
    fun theMapShowsVehiclePositionsAndAPointSheet() = runBlocking {
        val map = MapRepository(session)
        val marker = map.layers().layers!!.single { it.id == "vehicles" }.markers!!.single()
        assertEquals("vehicle", marker.refType)
        assertEquals("AB-123-CD", map.detail("vehicle", marker.ref!!).fields!!.first().value)
        assertEquals(1, map.refreshVehicles().vehicles)
    }

    /**
     * The breadcrumb of the new folder lists Chantiers then Réception, which shows createFolder
     * placed it under folder 1. Trash hides the file from browse and lists it in trash(), and
     * restore puts it back in the same folder. The file is trashed again before forceDelete, after
     * which the trash must be empty.
     */
    @Test
    fun foldersAndFilesMoveToTheTrashAndBack() = runBlocking {
        val ged = GedRepository(session)
        val root = ged.browse(null)
        assertEquals(listOf("Chantiers", "Direction"), root.folders!!.map { it.name })
        val made = ged.createFolder("Réception", 1)
        ged.updateFolder(made.id, sharedWith = listOf(1L))
        assertEquals(listOf("Camille Martin"), ged.browse(1).folders!!.single { it.id == made.id }.sharedWith!!.map { it.name })
        val photo = ged.browse(2).files!!.single()
        ged.move(listOf(photo.uuid), made.id)
        assertEquals(listOf("Chantiers", "Réception"), ged.browse(made.id).breadcrumb!!.map { it.name })
        ged.trash(photo.uuid)
        assertTrue(ged.browse(made.id).files!!.isEmpty())
        assertEquals(photo.uuid, ged.trash().single().uuid)
        ged.restore(photo.uuid)
        assertEquals(photo.uuid, ged.browse(made.id).files!!.single().uuid)
        ged.trash(photo.uuid); ged.forceDelete(photo.uuid)
        assertTrue(ged.trash().isEmpty())
    }

    /**
     * Folder 3 must be refused with status 403 on the ApiException, not returned empty.
     */
    @Test
    fun aRestrictedFolderAnswersForbidden() = runBlocking {
        try {
            GedRepository(session).browse(3)
            fail()
        } catch (e: ApiException) {
            assertEquals(403, e.status)
        }
    }

    /**
     * The link covers one file and no folders; it must be the only entry of myShareLinks and drop
     * out once revoked.
     */
    @Test
    fun aShareLinkIsListedUntilRevoked() = runBlocking {
        val ged = GedRepository(session)
        val link = ged.createShareLink(listOf("c0ffee00-0000-4000-8000-000000000002"), emptyList(), "Client", 7)
        assertTrue(link.url.isNotBlank())
        assertEquals(listOf(link.id), ged.myShareLinks().map { it.id })
        ged.revokeShareLink(link.id)
        assertFalse(ged.myShareLinks().any { it.id == link.id })
    }

    /**
     * The cache is cleared so no schema from another test answers the load. While the capability
     * is off, load returns null and no forms/vehicle request is logged. The schema is only
     * returned once its row exists and the capability is on.
     */
    @Test
    fun aFormSchemaIsFetchedOnlyOnceItsCapabilityIsAnnounced() = runBlocking {
        ServerFormSchemaStore.clear()
        assertNull(ServerFormSchemaStore.load(session, "vehicle", "create", capabilityAnnounced = false))
        assertFalse(server.log.any { "forms/vehicle" in it })
        server.insert("forms", mapOf("form" to "vehicle", "mode" to "create", "version" to "1",
            "fields" to listOf(mapOf("key" to "registration_number", "label" to "Immatriculation", "required" to true))))
        val schema = ServerFormSchemaStore.load(session, "vehicle", "create", capabilityAnnounced = true)!!
        assertEquals("Immatriculation", schema.label("registration_number", "?"))
        assertTrue(schema.isRequired("registration_number"))
    }

    /**
     * message returns the server text while the field still holds the value that was sent, and
     * null once the value differs.
     */
    @Test
    fun aServerValidationErrorLandsOnItsField() = runBlocking {
        val sent = mapOf<String, Any?>("registration_number" to "")
        try {
            FleetRepository(session).create(sent)
            fail()
        } catch (e: ApiException) {
            val errors = FormFieldErrors.of(e, sent)
            assertEquals("L'immatriculation est obligatoire.", errors.message("registration_number", sent))
            // Une correction de la saisie fait disparaître le message.
            assertNull(errors.message("registration_number", mapOf("registration_number" to "AB-1")))
        }
    }
}
