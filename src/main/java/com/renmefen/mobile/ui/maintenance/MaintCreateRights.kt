package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.CanRule

/**
 * Portes d'affichage de la création « Maintenance ». La capacité annoncée
 * `maintenance.create` est toujours préalable ; les droits servis `can` priment
 * ensuite sur le droit local.
 */
object MaintCreateRights {
    /** Capacité de création maintenance annoncée par le serveur. */
    fun announced(store: AuthStore): Boolean = store.hasCapability("maintenance.create")

    /** Droits d'onglet des plans à relire : seulement quand la création est annoncée. */
    fun member(store: AuthStore): Boolean = announced(store)

    /** Nouveau contrat : `can.contract_create` servi, sinon le droit local `maintenance.create`. */
    fun contract(store: AuthStore, can: Map<String, Boolean>?): Boolean =
        announced(store) &&
            (can?.get("contract_create") ?: store.can("maintenance.create"))

    /**
     * Nouveau plan de récurrence : droit local `maintenance.manage`, remplacé par
     * `can.plan_create` s'il est servi, puis résolu avec les droits de l'onglet.
     */
    fun plan(store: AuthStore, can: Map<String, Boolean>?, tabCan: Map<String, Boolean>? = null): Boolean {
        // announced() short-circuits, so without the capability no served or local right is read.
        // A served plan_create replaces maintenance.manage before CanRule applies the tab rights.
        return announced(store) && planCreateDecision(tabCan, can, store.can("maintenance.manage"))
    }

    /**
     * This takes plain values rather than AuthStore, and tabCan is resolved under the key
     * "create".
     */
    fun planCreateDecision(tabCan: Map<String, Boolean>?, can: Map<String, Boolean>?, local: Boolean): Boolean =
        CanRule.resolve(tabCan, "create", can?.get("plan_create") ?: local)

    /** Nouvelle intervention : `can.intervention_create` servi, sinon le droit local `maintenance.create`. */
    fun intervention(store: AuthStore, can: Map<String, Boolean>?): Boolean =
        announced(store) &&
            (can?.get("intervention_create") ?: store.can("maintenance.create"))
}
