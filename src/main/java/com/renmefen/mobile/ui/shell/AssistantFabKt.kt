package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.JulesAccess
import com.renmefen.mobile.ui.affaires.aiErrorText
import com.renmefen.mobile.ui.documents.DocDetail
import com.renmefen.mobile.ui.interventions.InterventionDetail
import com.renmefen.mobile.ui.tickets.TicketCreated
import kotlinx.coroutines.delay

/** Routes a link proposed by Jules: in-app screen, create form, in-app web page, external
 *  browser, or a rejection note when the link points outside this KRM. */
internal fun openLink(
    store: AuthStore,
    state: AssistantState,
    context: Context,
    julesCreate: MutableState<JulesCreateRequest?>,
    link: JulesLink,
) {
    // Visible module ids are collected once into a set, so the planner's checks only test
    // membership.
    val visible = ModuleRegistry.visible(store).map { it.id }.toSet()
    val plan = JulesLinkPlanner.plan(
        link,
        KrmInAppWeb.bases(store),
        { visible.contains(it) },
        { f ->
            when (f) {
                is JulesCreateForm.Document -> visible.contains("documents")
                // Documents need only a visible module; interventions and tickets also need the
                // matching create permission.
                JulesCreateForm.Intervention -> visible.contains("interventions") && store.can("maintenance.create")
                JulesCreateForm.Ticket -> visible.contains("tickets") && store.can("ticketing.create")
            }
        },
    )
    when (plan) {
        is JulesLinkPlan.Native -> {
            // Keep the panel open while a voice session is running.
            if (!state.talkActive) {
                state.open = false
            }
            store.pendingRoute = plan.route
        }
        is JulesLinkPlan.Create -> {
            val req = JulesCreateRequest(plan.form, plan.prefill)
            state.jules.note(req.note)
            // A create form always closes the panel, even during a voice session, unlike in-app
            // screens and web pages.
            state.open = false
            julesCreate.value = req
        }
        is JulesLinkPlan.Web -> {
            if (!state.talkActive) {
                state.open = false
            }
            store.pendingRoute = KrmInAppWeb.route(plan.url)
        }
        is JulesLinkPlan.External -> openJulesWebUrl(context, plan.url)
        // Only a note is added; the panel stays as it is.
        JulesLinkPlan.Rejected ->
            state.jules.note("« ${link.label} » ignoré : lien hors de votre KRM.")
    }
}

internal fun openCreatedDocument(done: () -> Unit, nav: NavController, d: DocDetail) {
    // done() runs before navigating, and a failed navigate is swallowed, so the flow always
    // finishes.
    done()
    runCatching { nav.navigate("documents/${d.uuid}") }
}

internal fun openCreatedIntervention(done: () -> Unit, nav: NavController, d: InterventionDetail) {
    done()
    runCatching { nav.navigate("interventions/${d.uuid}") }
}

internal fun openCreatedTicket(done: () -> Unit, nav: NavController, c: TicketCreated) {
    done()
    // A ticket without an id still finishes the flow but opens nothing.
    c.id?.let { id ->
        runCatching { nav.navigate("tickets/$id") }
    }
}

fun julesErrorText(e: Throwable, fallback: String): String =
    if (JulesAccess.isForbidden(e)) {
        "Vous n'avez pas le droit d'utiliser Jules. Demandez-le à votre administrateur."
    } else {
        aiErrorText(e, fallback)
    }

/** Écarte côté serveur une proposition annulée ; un échec reste sans suite. */
internal suspend fun discard(repo: AssistantRepository, token: String) {
    runCatching { repo.discard(token) }
}

/** Relaie à l'écran une commande de Jules. Si l'assistant vient d'être fermé ([show]), on laisse
 *  d'abord le panneau se retirer ; une cible disparue laisse une note dans la conversation. */
internal suspend fun dispatchScreenAction(show: Boolean, d: JulesScreenDispatch, state: AssistantState) {
    if (show) delay(300)
    val done = when (d) {
        is JulesScreenDispatch.Action -> JulesScreens.runAction(d.ref, d.key, d.confirmedByJules)
        is JulesScreenDispatch.Fill -> JulesScreens.fill(d.ref, d.fields)
        is JulesScreenDispatch.Tab -> JulesScreens.showTab(d.ref, d.tab)
    }
    if (!done) state.jules.note("L'écran a changé depuis votre demande : rien n'a été fait.")
}

/** Après dépôt d'un brouillon de réponse : rouvre le mail [uuid] s'il n'est pas l'écran affiché. */
internal fun assistantSheetAction(uuid: String, nav: NavController) {
    if (nav.currentBackStackEntry?.arguments?.getString("uuid") != uuid) {
        runCatching { nav.navigate("mail/$uuid") }
    }
}
