package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.AuthStore

/**
 * Droits de maintenance. Le capability-map embarqué fait foi (tri-état : on lit la clé
 * exposée par le serveur) ; `null` = clé absente → repli local. La frontière d'alignement
 * est lue via la capacité `maintenance.rights_aligned` :
 *  - NON alignée  → repli sur les capacités `maintenance.*` ;
 *  - ALIGNÉE      → repli sur les capacités `plans.*`.
 */
object MaintRights {

    /** Tri-état : la première clé exposée par le serveur, sinon null (→ repli local). */
    private fun pick(can: Map<String, Boolean?>?, vararg keys: String): Boolean? {
        // Keys are tried in order; a key mapped to null counts as absent, so the next key is
        // tried.
        for (k in keys) can?.get(k)?.let { return it }
        return null
    }

    /** Frontière d'alignement. */
    private fun aligned(store: AuthStore) = store.hasCapability("maintenance.rights_aligned")

    /** Édition des attributs d'un ouvrage. */
    fun editAttributes(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        // An explicit server value, false included, overrides the local capability.
        pick(can, "attributes_update", "update_attributes")?.let { return it }
        return store.can(if (aligned(store)) "plans.update" else "maintenance.update")
    }

    /** Ajout d'une photo d'attribut. */
    fun attributePhoto(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        pick(can, "attribute_photo")?.let { return it }
        // When aligned this needs plans.manage, not the plans.update used by editAttributes.
        return store.can(if (aligned(store)) "plans.manage" else "maintenance.update")
    }

    /** Suppression d'une photo d'inspection. */
    fun deleteInspectionPhoto(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        pick(can, "inspection_photo_delete", "delete_photo")?.let { return it }
        // Before alignment, deletion needs no capability; only the aligned path checks
        // maintenance.delete.
        return !aligned(store) || store.can("maintenance.delete")
    }

    /** Passage instantané. */
    fun instantPassage(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        pick(can, "instant_passage")?.let { return it }
        // Same capability whatever the alignment, unlike the attribute rights.
        return store.can("maintenance.manage")
    }

    /** Replanification. */
    fun reschedule(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        pick(can, "reschedule")?.let { return it }
        return store.can("maintenance.manage")
    }

    /** Scan → fiche. */
    fun scan(store: AuthStore, can: Map<String, Boolean?>? = null): Boolean {
        pick(can, "scan")?.let { return it }
        // Always plans.manage, even before alignment.
        return store.can("plans.manage")
    }

    /** Lisible sauf refus explicite du serveur (clé absente = lisible). */
    fun readable(can: Map<String, Boolean?>?, vararg keys: String): Boolean =
        pick(can, *keys) != false
}
