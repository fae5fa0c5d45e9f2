package com.renmefen.mobile.ui.shell

import java.net.URI

// ════════════════════════════════════════════════════════════════════════════
// Plan d'ouverture d'un lien d'action Jules (navigate_and_fill).
//
// Aucun état propre : le résultat ne dépend que du lien, des bases de
// l'instance et des deux prédicats de visibilité fournis par l'appelant.
// ════════════════════════════════════════════════════════════════════════════

object JulesLinkPlanner {

    /** Résolution d'un lien `navigate_and_fill` en plan d'ouverture. */
    fun plan(
        link: JulesLink,
        bases: List<String>,
        moduleVisible: (String) -> Boolean,
        formAvailable: (JulesCreateForm) -> Boolean,
    ): JulesLinkPlan {
        // 1. Cible native (screen + params), ouverte si son module est visible.
        val nativeRoute = KrmScreenKeys.route(link.screen, link.params)
        // A null route means the screen and params map to no native route, so the link is resolved
        // from its URL instead.
        if (nativeRoute != null) {
            val requiredModule = KrmNativeRoutes.moduleIdForRoute(nativeRoute)
            // A route with no module id needs no visibility check and always opens natively.
            if (requiredModule == null || moduleVisible(requiredModule))
                return JulesLinkPlan.Native(nativeRoute)
            // Module masqué : on retombe sur la résolution par URL.
        }
        // 2. URL hors instance : résolution générique (native, externe ou rejet).
        val instanceUrl = KrmNativeRoutes.resolveInstanceUrl(link.url, bases)
        // A null here means the URL lies outside every base; the generic resolver then decides
        // between a native route, an external URL or rejection.
        if (instanceUrl == null) {
            return when (val target = KrmLinkResolver.resolve(link.url, bases, moduleVisible)) {
                is KrmLinkTarget.Native -> JulesLinkPlan.Native(target.route)
                is KrmLinkTarget.External -> JulesLinkPlan.External(target.url)
                else -> JulesLinkPlan.Rejected
            }
        }
        val isCreationUrl = JulesCreateForm.isCreationUrl(instanceUrl)
        val form = JulesCreateForm.from(instanceUrl)
        // Valeurs proposées : seuls les champs ayant une valeur affichée.
        val proposed = link.fields.filter { it.shown != null }
        // 2a. navigate_and_fill / URL de création → formulaire natif quand il
        //     est disponible ; sinon web pour une création ou s'il y a des
        //     valeurs proposées.
        if (link.action == "navigate_and_fill" || isCreationUrl) {
            // The form must both be derived from the URL and accepted by the caller; otherwise the
            // link falls back below.
            if (form != null && formAvailable(form)) {
                return JulesLinkPlan.Create(form, JulesCreatePrefill.make(proposed, form))
            }
            // A navigate_and_fill link on a non-creation URL with no proposed values is not sent
            // to web here; it goes on to the native or web lookup.
            if (isCreationUrl || proposed.isNotEmpty()) {
                return JulesLinkPlan.Web(instanceUrl.toString())
            }
        }
        // 2b. Autre URL de l'instance : route native si elle existe, sinon web.
        return when (val target = KrmLinkResolver.resolve(instanceUrl.toString(), bases, moduleVisible)) {
            is KrmLinkTarget.Native -> JulesLinkPlan.Native(target.route)
            else -> JulesLinkPlan.Web(instanceUrl.toString())
        }
    }
}
