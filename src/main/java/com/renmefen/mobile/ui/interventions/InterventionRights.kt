package com.renmefen.mobile.ui.interventions

/**
 * Reine, testbare Rechte-Logik für die Interventions-Oberfläche.
 */
object InterventionRights {

    /** Schreibrecht-Code. */
    const val WRITE_CODE = "maintenance.create"

    /**
     * Bearbeiten-Recht pro Intervention. Fehlt das Flag, fällt die Kette auf
     * das lokale Schreibrecht zurück.
     */
    fun canManage(detailCanManage: Boolean?, hasWriteCode: Boolean): Boolean =
        detailCanManage ?: hasWriteCode

    /**
     * Neu-Anlegen-Recht aus `listCan.create`. Fehlt der Key, gilt das erste
     * bekannte `can.update` einer Zeile; ist auch das nicht bekannt, fällt die
     * Kette auf das lokale Schreibrecht zurück.
     */
    fun canCreate(
        listCan: Map<String, Boolean>?,
        rows: List<InterventionRow>,
        hasWriteCode: Boolean,
    ): Boolean = listCan?.get("create")
        ?: rows.firstNotNullOfOrNull { it.can?.get("update") }
        ?: hasWriteCode
}
