package com.renmefen.mobile.ui.maintenance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Les tâches du module Maintenance, menées depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MaintenanceJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    private fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /** Maintenance est un onglet ou une entrée de « Plus » : visible dans les deux cas depuis « Plus ». */
    private fun openMaintenance() = ui.start().also {
        ui.click("Plus"); ui.click("Maintenance")
        ui.waitFor("Extincteurs siège Durand", substring = true, timeoutMs = 30_000)
    }

    /** Fait défiler la fiche du contrat (liste paresseuse) jusqu'au passage, puis l'ouvre. */
    private fun openPassage1() {
        ui.waitFor("Vérification annuelle des extincteurs")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Passage 1", true))
        ui.click("Passage 1", substring = true)
    }

    private val SCHED = "ad4e5f6a-7b8c-4d9e-8f0a-1b2c3d4e5f01"
    private val EL = "be5f6a7b-8c9d-4e0f-9a1b-2c3d4e5f6a01"

    private fun contract(n: Int) = server.find("maint_contracts", "reference", "MC-000$n")!!

    @Test fun listsAndSearchesContracts() {
        openMaintenance()
        ui.waitFor("Extincteurs siège Durand", substring = true)
        ui.waitFor("Portes coupe-feu entrepôt", substring = true)
        assertEquals(0, rule.onAllNodes(hasText("Alarme ancien dépôt", true)).fetchSemanticsNodes().size)
        ui.click("Brouillons", substring = true)
        gone("Extincteurs siège Durand")
        ui.click("Tous", substring = true)
        ui.click("Mes contrats")
        gone("Portes coupe-feu entrepôt")
        ui.waitFor("Extincteurs siège Durand", substring = true)
        ui.click("Mes contrats")
        ui.field("Rechercher (référence, nom, client, site)…").performTextInput("coupe-feu")
        gone("Extincteurs siège Durand")
        ui.waitFor("Portes coupe-feu entrepôt", substring = true)
    }

    // Règle : seules les actions de cycle de vie que le serveur autorise sont proposées (brouillon : activer).
    @Test fun aDraftContractOffersOnlyActivation() {
        openMaintenance()
        ui.click("Portes coupe-feu entrepôt", substring = true)
        ui.waitFor("Activer")
        assertEquals(0, rule.onAllNodes(hasText("Suspendre")).fetchSemanticsNodes().size)
        ui.click("Activer"); confirm("Activer")
        rule.waitUntil(10_000) { contract(2)["status"] == "active" }
        ui.waitFor("Suspendre")
    }

    @Test fun viewsAContractAndSuspendsIt() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        ui.click("Suspendre")
        ui.waitFor("Suspendre le contrat ?")
        confirm("Suspendre")
        rule.waitUntil(10_000) { contract(1)["status"] == "suspended" }
        ui.waitFor("Activer")
    }

    /** Fait défiler jusqu'au point [title], renseigne sa carte ([fill]) puis touche sa puce [chip] (la première sous son intitulé). */
    private fun point(title: String, chip: String, fill: () -> Unit = {}) {
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(title))
        fill()
        val below = rule.onNode(hasText(title)).fetchSemanticsNode().boundsInRoot.bottom
        val chips = rule.onAllNodes(hasText(chip) and hasClickAction())
        chips[chips.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top >= below }].performSemanticsAction(SemanticsActions.OnClick)
    }

    // Une photo jointe depuis « Galerie » (le sélecteur du système ne s'ouvre pas sous Robolectric : on lui répond) s'affiche
    // sur la carte du point, sa miniature chargée depuis le serveur, puis se supprime.
    @Test fun attachesAGalleryPhotoToAPointAndDeletesIt() {
        val app = openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Extincteur hall · EXT-001")
        ui.click("Galerie")
        val file = java.io.File(ui.app.cacheDir, "manometre.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        app.onActivity { a -> shadowOf(a).run { receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) } }
        val photos = { results().flatMap { (it["photos"] as? List<*>).orEmpty() } }
        rule.waitUntil(10_000) { photos().size == 1 && server.log.any { it.endsWith("/inspections/photos/1/file") } }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Supprimer").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Supprimer").performClick()
        rule.waitUntil(10_000) { photos().isEmpty() }
        ui.waitFor("Pièce jointe supprimée")
    }

    // Le passage s'ouvre depuis le contrat ; chaque point de l'élément, un de chaque type, se renseigne dans sa carte
    // (ResultCard), puis le passage se termine depuis sa carte de clôture.
    @Test fun carriesOutAnInspectionAndCompletesIt() {
        (results() as MutableList).addAll(listOf("yes_no" to "Goupille présente", "value" to "Poids", "rating" to "État général", "text" to "Emplacement")
            .mapIndexed { i, (type, name) -> mutableMapOf("id" to i + 3, "status" to "pending", "checkpoint" to mapOf("id" to i + 3, "name" to name, "type" to type), "element" to results()[0]["element"]) })
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Extincteur hall · EXT-001")
        point("Pression du manomètre", "Conforme")
        point("Scellé intact", "Non conforme")
        // Non conforme : la carte demande ses actions correctives, une fois le résultat enregistré.
        ui.waitFor("Actions correctives")
        ui.field("Actions correctives").performTextInput("Remplacer le scellé")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { results()[1]["corrective_actions"] == "Remplacer le scellé" }
        point("Goupille présente", "Conforme") { ui.click("Oui") }
        point("Poids", "Conforme") { ui.field("Valeur mesurée").performTextInput("2,5") }
        point("État général", "Sans objet") { rule.onNodeWithContentDescription("4/5").performClick() }
        point("Emplacement", "Conforme") { ui.field("Relevé").performTextInput("Couloir nord") }
        rule.waitUntil(10_000) { results().none { it["status"] == "pending" } }
        assertEquals(listOf("conform", "non_conform", "conform", "conform", "not_applicable", "conform"), results().map { it["status"] })
        assertEquals(listOf(true, 2.5, 4L, "Couloir nord"), listOf(results()[2]["yes_no_value"], results()[3]["numeric_value"], results()[4]["rating_value"], results()[5]["text_value"]))
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Retour à la liste des éléments"))
        ui.click("Retour à la liste des éléments")
        ui.waitFor("6/6 point(s) renseigné(s) · 1 non conforme(s)")
        ui.click("Terminer sans intervention")
        rule.waitUntil(10_000) { server.find("maint_schedules", "passage_number", "1")!!["status"] == "completed" }
        ui.waitFor("Inspection terminée")
        // Signature à distance (champs dans une AlertDialog, jamais inactive sous Robolectric) : par le dépôt de l'app.
        val repo = MaintenanceRepository(ui.signIn())
        runBlocking {
            repo.sendInspectionForSignature(SCHED, "M. Durand", "durand@client.test", null)
            assertEquals("durand@client.test", repo.inspection(SCHED).signatureRequest?.email)
        }
    }

    // Le client signe sur place : nom et tracé dans le cadre, puis le passage est signé.
    @Test fun signsAPassageOnSite() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Faire signer")
        ui.field("Nom du signataire").performTextInput("M. Durand")
        // Le cadre de signature (sans libellé) est entre les champs et « Effacer ».
        val top = rule.onNode(hasSetTextAction() and hasText("Fonction (facultatif)")).fetchSemanticsNode().boundsInRoot.bottom
        val bottom = rule.onNode(hasText("Effacer") and hasClickAction()).fetchSemanticsNode().boundsInRoot.top
        rule.onAllNodes(isRoot()).onLast().performTouchInput {
            val y = (top + bottom) / 2
            swipe(Offset(width * 0.2f, y - 20), Offset(width * 0.8f, y + 20), 300)
        }
        ui.click("Valider la signature")
        rule.waitUntil(10_000) { server.find("maint_schedules", "passage_number", "1")!!["is_signed"] == true }
        ui.waitFor("Bon d'intervention signé")
    }

    // Depuis son en-tête, le passage se replanifie (sélecteur de date) et se facture (facture brouillon côté serveur).
    @Test fun reschedulesAndInvoicesAPassage() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Replanifier")
        ui.click("Today, ", substring = true); ui.click("OK")
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()
        rule.waitUntil(10_000) { server.find("maint_schedules", "passage_number", "1")!!["scheduled_date"] == today }
        ui.waitFor("Passage replanifié au", substring = true)
        ui.click("Facturer")
        rule.waitUntil(10_000) { server.find("maint_schedules", "passage_number", "1")!!["invoice_uuid"] != null }
        val doc = server.find("documents", "uuid", server.find("maint_schedules", "passage_number", "1")!!["invoice_uuid"] as String)!!
        ui.waitFor("Facture ${doc["number"]} créée")
    }

    @Suppress("UNCHECKED_CAST")
    private fun results() = server.find("maint_schedules", "passage_number", "1")!!["results"] as List<MutableMap<String, Any?>>

    // Règle : un point obligatoire sans résultat empêche la clôture ; le message du serveur remonte.
    @Test fun anInspectionWithAMissingRequiredPointIsNotCompleted() {
        val repo = MaintenanceRepository(ui.signIn())
        val e = runCatching { runBlocking { repo.completeInspection("ad4e5f6a-7b8c-4d9e-8f0a-1b2c3d4e5f01") } }.exceptionOrNull()
        assertEquals("1 point(s) obligatoire(s) sans résultat.", e?.message)
        assertEquals("scheduled", server.find("maint_schedules", "passage_number", "1")!!["status"])
    }

    @Test fun restoresAnArchivedContract() {
        openMaintenance()
        ui.click("Archives")
        ui.waitFor("Alarme ancien dépôt")
        ui.click("Restaurer"); confirm("Restaurer")
        rule.waitUntil(10_000) { contract(3)["archived_at"] == null }
        ui.waitFor("Aucun rapport.")
    }

    // Scan : ML Kit et la boîte de saisie (champ dans une AlertDialog, jamais inactive sous Robolectric) restent hors
    // d'atteinte ; le code passe par le dépôt de l'app, puis l'élément s'ouvre depuis les éléments du contrat.
    @Test fun resolvesAScannedCodeAndViewsTheElement() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("élément(s) sous contrat", true))
        ui.click("élément(s) sous contrat", substring = true)
        ui.click("Extincteur hall", substring = true)
        ui.waitFor("Extincteur CO2", substring = true)
        val repo = MaintenanceRepository(ui.signIn())
        val unknown = runCatching { runBlocking { repo.scan("EXT-999") } }.exceptionOrNull()
        assertEquals("Aucun élément pour ce code.", unknown?.message)
        assertEquals("Extincteur hall", runBlocking { repo.scan("EXT-001") }.element?.name)
    }

    @Test fun createsAContractFromTheForm() {
        openMaintenance()
        rule.onNodeWithContentDescription("Nouveau contrat").performClick()
        ui.field("Rechercher un client (2 caractères au moins)…").performTextInput("Durand")
        ui.waitFor("Lyon")
        rule.onAllNodes(hasText("Durand Bâtiment") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        ui.field("Nom du contrat *").performTextInput("Alarme incendie siège")
        ui.click("Créer le contrat")
        rule.waitUntil(10_000) { server.find("maint_contracts", "name", "Alarme incendie siège") != null }
        assertEquals("draft", server.find("maint_contracts", "name", "Alarme incendie siège")!!["status"])
        ui.waitFor("Activer")
    }

    // Règle : sans client, la création est refusée sur place ; rien ne part au serveur.
    @Test fun theContractFormRequiresACustomer() {
        openMaintenance()
        rule.onNodeWithContentDescription("Nouveau contrat").performClick()
        ui.field("Nom du contrat *").performTextInput("Sans client")
        ui.click("Créer le contrat")
        ui.waitFor("Client : champ obligatoire.", substring = true)
        assertEquals(0, server.log.count { it == "POST /api/v1/mobile/maintenance/contracts" })
    }

    // Règle : un passage clôturé refuse toute saisie ; le message du serveur s'affiche sous le point.
    @Test fun aCompletedPassageRefusesAResult() {
        server.find("maint_schedules", "passage_number", "1")!!["status"] = "completed"
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.waitFor("Inspection terminée")
        // L'élément ouvert recharge le passage, ce qui efface le message : une observation posée entre-temps sur le
        // serveur dit que ce rechargement est arrivé avant la saisie.
        results()[1]["observations"] = "Scellé vérifié"
        ui.click("Extincteur hall · EXT-001")
        ui.waitFor("Scellé vérifié")
        ui.click("Conforme")
        ui.waitFor("Passage clôturé : les résultats ne sont plus modifiables.")
        assertEquals("pending", results().first()["status"])
    }

    @Test fun editsAContractsCustomFields() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("B1234")
        ui.click("Modifier")
        ui.waitFor("Modifier les champs")
        ui.field("Code d'accès").performTextReplacement("C5678")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { (contract(1)["custom_fields"] as List<*>).any { (it as Map<*, *>)["value"] == "C5678" } }
        // « Enregistrer » cherché dans la fiche l'a fait défiler : on remonte aux champs.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Code d'accès"))
        ui.waitFor("C5678")
    }

    // L'agenda des passages s'ouvre depuis la carte « Visites de maintenance » du tableau de bord (ajoutée par l'utilisateur).
    @Test fun opensAPassageFromTheAgenda() {
        server.insert("preferences", mapOf("user_id" to 1, "home_cards" to listOf("maintenance_visits")))
        ui.start()
        ui.click("Voir tout")
        ui.waitFor("Passages planifiés")
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("point(s) renseigné(s)", substring = true)
    }

    // Règle : un passage déjà facturé ne l'est pas deux fois ; le refus du serveur s'affiche sur le passage.
    @Test fun aPassageIsInvoicedOnlyOnce() {
        server.find("maint_schedules", "passage_number", "1")!!["invoice_uuid"] = "deja-facture"
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Facturer")
        ui.waitFor("Passage déjà facturé.")
    }

    // Un passage avec une non-conformité génère son intervention depuis la carte de clôture ; elle s'ouvre depuis le passage.
    @Test fun generatesTheInterventionOfAPassage() {
        results()[0]["status"] = "conform"; results()[1]["status"] = "non_conform"
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        ui.click("Générer l'intervention")
        ui.click("Voir l'intervention")
        ui.waitFor("Suite au passage 1", substring = true)
        ui.waitFor("Siège Lyon")
    }

    // Le rendu PDF (ui/documents) reste hors Robolectric : les octets du rapport passent par le dépôt.
    @Test fun readsTheInspectionReportPdf() {
        val repo = MaintenanceRepository(ui.signIn())
        val sched = SCHED
        val pdf = runBlocking {
            repo.updateResult(1, UpdateResultBody(status = "conform", observations = "RAS"))
            repo.inspectionPdfBytes(sched)
        }.toString(Charsets.UTF_8)
        assert(pdf.startsWith("%PDF")) { pdf }
        assert("Pression du manomètre : conform — RAS" in pdf) { pdf }
    }

    // Depuis la fiche de l'élément : un signalement se crée, puis dans sa fiche change de statut, reçoit un commentaire
    // et un assigné.
    @Test fun handlesAnElementInfoTicket() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("élément(s) sous contrat", true))
        ui.click("élément(s) sous contrat", substring = true)
        ui.click("Extincteur hall", substring = true)
        ui.click("Nouveau signalement")
        ui.field("Titre *").performTextInput("Goupille manquante")
        ui.click("Haute")
        ui.click("Créer le signalement")
        rule.waitUntil(10_000) { server.find("maint_element_tickets", "title", "Goupille manquante") != null }
        val t = server.find("maint_element_tickets", "title", "Goupille manquante")!!
        assertEquals("high", t["priority"])
        ui.click("En cours")
        rule.waitUntil(10_000) { t["status"] == "in_progress" }
        ui.field("Commentaire").performTextInput("Pièce commandée")
        ui.click("Ajouter le commentaire")
        ui.waitFor("Pièce commandée")
        ui.click("Non assigné")
        ui.click("Camille Martin")
        rule.waitUntil(10_000) { t["assigned_to"] == 1L || t["assigned_to"] == 1 }
        ui.waitFor("Camille Martin")
        // Sans réseau, le changement de statut échoue sur un message ; au retour du réseau, il passe et le message s'efface.
        ui.network(false)
        ui.click("Résolu")
        ui.waitFor("réessayez", substring = true)
        ui.network(true)
        ui.click("Résolu")
        rule.waitUntil(10_000) { t["status"] == "resolved" }
        gone("réessayez")
    }

    /** Ouvre la fiche du contrat 1 et fait défiler sa liste jusqu'au texte [text]. */
    private fun contract1To(text: String) {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, true))
    }

    // Les blocs de la fiche (rapports, groupes d'éléments, points de contrôle, contacts), puis « Générer les passages ».
    @Test fun viewsTheContractBlocksAndGeneratesSchedules() {
        contract1To("Rapport annuel 2026")
        ui.waitFor("30/11/2026 · Camille Martin · Parc conforme", substring = true)
        for (t in listOf("Extincteurs RDC", "Pression du manomètre", "M. Jean Durand")) {
            rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(t)); ui.waitFor(t)
        }
        ui.waitFor("Gérant · 0472000000 · principal")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Générer les passages"))
        ui.click("Générer les passages"); confirm("Générer les passages")
        rule.waitUntil(10_000) { server.table("maint_schedules").count { it["contract_uuid"] == contract(1)["uuid"] } == 2 }
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Passage 2", true))
        ui.waitFor("Passage 2", substring = true)
    }

    @Test fun createsAnInterventionFromAContract() {
        contract1To("Nouvelle intervention")
        ui.click("Nouvelle intervention")
        ui.waitFor("Créer une intervention")
        ui.field("Description").performTextInput("Remplacer le manomètre")
        ui.click("Créer l'intervention")
        rule.waitUntil(10_000) { server.find("interventions", "description", "Remplacer le manomètre") != null }
        val i = server.find("interventions", "description", "Remplacer le manomètre")!!
        assertEquals(contract(1)["uuid"], (i["maintenance_contract"] as Map<*, *>)["uuid"])
        assertEquals("Siège Lyon", i["location"])
        gone("Créer une intervention")
    }

    // Le ticket client créé depuis le contrat s'ouvre dans le module Tickets.
    @Test fun createsACustomerTicketFromAContract() {
        contract1To("Nouveau ticket client")
        ui.click("Nouveau ticket client")
        ui.field("Objet *").performTextInput("Extincteur déplacé")
        // Le demandeur repris du contact du contrat (puce de la rangée « Demandeur »).
        rule.onAllNodes(hasText("Jean Durand") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        ui.click("Créer le ticket")
        rule.waitUntil(10_000) { server.find("tickets", "subject", "Extincteur déplacé") != null }
        assertEquals("0472000000", server.find("tickets", "subject", "Extincteur déplacé")!!["requester_phone"])
        ui.waitFor("Extincteur déplacé", substring = true)
        gone("Créer le ticket")
    }

    // Un plan s'ajoute sur le site du contrat (prérempli, site existant réutilisé) et rejoint la liste des plans.
    @Test fun addsAPlanToAContract() {
        contract1To("Nouveau plan")
        ui.click("Nouveau plan")
        ui.field("Nom du plan *").performTextInput("Toiture")
        ui.click("Créer le plan")
        rule.waitUntil(10_000) { server.find("maint_plans", "name", "Toiture") != null }
        assertEquals("Siège Lyon", server.find("maint_plans", "name", "Toiture")!!["site"])
        assertEquals(1, server.table("maint_sites").size)
        ui.waitFor("Toiture")
    }

    // La liste des plans mène au viewer (page du serveur) : sélecteur d'éléments, pont JS du WebView (appelé comme
    // la page le ferait), mode édition, puis sous-plan.
    @Test fun listsPlansAndViewsAPlan() {
        contract1To("Rez-de-chaussée")
        ui.waitFor("Siège Lyon › Bâtiment A · 1 élément(s)")
        ui.click("Rez-de-chaussée")
        rule.waitUntil(10_000) { "GET /api/v1/mobile/maintenance/plans/91a0b1c2-0001-4d00-8000-000000000001/viewer" in server.log }
        rule.onNodeWithContentDescription("Éléments").performClick()
        ui.click("Extincteur hall")
        ui.waitFor("EXT-001 · Extincteur CO2")
        rule.onNodeWithContentDescription("Fermer", useUnmergedTree = true).performClick()
        gone("EXT-001 · Extincteur CO2")
        // Le pont « KrmBridge » du WebView : la page demande la fiche d'un élément.
        var web: android.webkit.WebView? = null
        rule.waitUntil(10_000) {
            web = rule.onAllNodes(isRoot()).fetchSemanticsNodes().firstNotNullOfOrNull { findWeb((it.root as? android.view.View)?.rootView) }; web != null
        }
        val bridge = shadowOf(web).getJavascriptInterface("KrmBridge")
        bridge.javaClass.getMethod("openElement", String::class.java).apply { isAccessible = true }.invoke(bridge, EL)
        ui.waitFor("EXT-001 · Extincteur CO2")
        rule.onNodeWithContentDescription("Fermer", useUnmergedTree = true).performClick()
        // L'édition du plan relaie ses appels par le même pont ; la réponse revient à la page.
        bridge.javaClass.getMethod("request", String::class.java).invoke(bridge,
            """{"id":7,"method":"PATCH","path":"maintenance/elements/$EL/position","body":{"x":0.25,"y":0.75}}""")
        rule.waitUntil(10_000) { server.find("maint_elements", "uuid", EL)!!["x"] == 0.25 }
        // La réponse revient à la page par un message posté sur le fil principal du WebView.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shadowOf(web).lastEvaluatedJavascript?.startsWith("window.__krmNativeResponse(7,200,") == true }
        rule.onNodeWithContentDescription("Éditer").performClick()
        ui.waitFor("Édition")
        rule.onNodeWithContentDescription("Sous-plans").performClick()
        ui.click("Local technique")
        rule.waitUntil(10_000) { server.log.any { it.contains("plans/91a0b1c2-0002-4d00-8000-000000000002/viewer") } }
        ui.waitFor("Local technique")
    }

    private fun findWeb(v: android.view.View?): android.webkit.WebView? = when (v) {
        is android.webkit.WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }

    // La fiche d'un élément : carte d'état, caractéristiques, puis édition d'un attribut.
    @Test fun viewsAndEditsAnElement() {
        contract1To("élément(s) sous contrat")
        ui.click("élément(s) sous contrat", substring = true)
        ui.click("Extincteur hall", substring = true)
        ui.waitFor("En service")
        ui.waitFor("2 kg")
        rule.onNodeWithContentDescription("Éditer les attributs").performClick()
        ui.field("Capacité").performTextReplacement("5 kg")
        rule.onNodeWithContentDescription("Enregistrer").performClick()
        @Suppress("UNCHECKED_CAST")
        val attrs = { ((server.find("maint_elements", "code", "EXT-001")!!["attribute_groups"] as List<Map<String, Any?>>)[1]["attributes"] as List<Map<String, Any?>>)[0] }
        rule.waitUntil(10_000) { attrs()["value"] == "5 kg" }
        ui.waitFor("5 kg")
        // La photo d'attribut (appareil photo ou galerie, hors Robolectric) passe par le dépôt.
        val repo = MaintenanceRepository(ui.signIn())
        runBlocking { repo.uploadAttributePhoto(EL, "photo", byteArrayOf(1, 2, 3)) }
        val photo = runBlocking { repo.element(EL) }.attributeGroups!!.flatMap { it.attributes.orEmpty() }.first { it.code == "photo" }
        assert(photo.imageUrl!!.endsWith("-photo.jpg")) { photo.toString() }
    }

    // Le rapport se personnalise depuis le passage : un point masqué n'apparaît plus dans le PDF.
    @Test fun customisesTheInspectionReport() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        openPassage1()
        rule.onNodeWithContentDescription("Personnaliser le rapport").performClick()
        ui.waitFor("Scellé intact")
        rule.onAllNodes(hasText("Visible") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("Masqué")
        ui.click("Enregistrer")
        rule.waitUntil(10_000) { server.find("maint_schedules", "passage_number", "1")!!["report_customization"] != null }
        gone("Personnaliser le rapport")
        val pdf = runBlocking { MaintenanceRepository(ui.signIn()).inspectionPdfBytes(SCHED) }.toString(Charsets.UTF_8)
        assert("Pression du manomètre" !in pdf && "Scellé intact" in pdf) { pdf }
    }

    // Règle : le pont d'édition du plan ne relaie que les appels de sa liste ; les autres sont refusés sur place (403).
    @Test fun thePlanBridgeRefusesACallOutsideItsList() {
        val session = ui.signIn()
        val web = android.webkit.WebView(ui.app)
        org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(web)
        val bridge = PlanEditBridge(web, { session }, kotlinx.coroutines.MainScope()) {}
        bridge.request("""{"id":3,"method":"DELETE","path":"maintenance/elements/$EL/position"}""")
        ShadowLooper.idleMainLooper()
        assert(shadowOf(web).lastEvaluatedJavascript.startsWith("window.__krmNativeResponse(3,403,")) { shadowOf(web).lastEvaluatedJavascript }
        assertEquals(0, server.log.count { it.contains("/elements/") })
        assertEquals(0.4, server.find("maint_elements", "uuid", EL)!!["x"])
    }

    // Règle : une date d'intervention hors format AAAA-MM-JJ est signalée et rien ne part au serveur.
    @Test fun theInterventionFormRefusesABadDate() {
        contract1To("Nouvelle intervention")
        ui.click("Nouvelle intervention")
        ui.field("Date (AAAA-MM-JJ) *").performTextReplacement("23/09/2026")
        ui.waitFor("Format attendu : 2026-09-23")
        ui.click("Créer l'intervention")
        assertEquals(0, server.log.count { it.endsWith("/interventions") && it.startsWith("POST") })
        ui.waitFor("Créer une intervention")
    }

    // Les onglets Jour / Semaine / Mois / Toutes filtrent les passages sur leur date, seul l'onglet choisi montrant son compte ;
    // chaque ligne nomme l'inspecteur et compte les bénéficiaires du contrat.
    @Test fun filtersTheInspectionSchedulesByPeriod() {
        val today = java.time.LocalDate.now().toString()
        listOf(today, "2031-01-10", "2032-01-10", "2033-01-10").forEachIndexed { i, d ->
            server.insert("maint_schedules", mapOf("contract_uuid" to contract(1)["uuid"], "passage_number" to i + 2, "scheduled_date" to d,
                "status" to "scheduled", "results" to mutableListOf<Any?>()))
        }
        contract1To("Voir les 5 passages")
        ui.click("Voir les 5 passages")
        ui.waitFor("2033-01-10")
        ui.waitFor("Toutes (5)")
        assertEquals(0, rule.onAllNodes(hasText("Jour (", true)).fetchSemanticsNodes().size)
        ui.click("Jour", substring = true)
        gone("2033-01-10")
        ui.waitFor(today)
        ui.waitFor("Jour (1)")
        ui.waitFor("Camille Martin · 1 bénéf.")
    }

    // Le bouton « Trier » propose les tris du serveur ; « Nom » range les contrats par nom.
    @Test fun sortsContractsByName() {
        server.insert("maint_contracts", mapOf("reference" to "MC-0009", "name" to "Ascenseurs annexe", "status" to "active", "customer" to "Durand Bâtiment"))
        openMaintenance()
        fun top(t: String) = rule.onAllNodes(hasText(t, true)).fetchSemanticsNodes().first().boundsInRoot.top
        ui.waitFor("Ascenseurs annexe", substring = true)
        assert(top("Ascenseurs annexe") > top("Extincteurs siège Durand"))
        rule.onNodeWithContentDescription("Trier").performClick()
        ui.click("Nom")
        rule.waitUntil(10_000) { top("Ascenseurs annexe") < top("Extincteurs siège Durand") }
    }
}
