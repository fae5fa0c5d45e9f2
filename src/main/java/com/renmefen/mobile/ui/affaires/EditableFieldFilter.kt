package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Prédicat d'éditabilité d'un champ selon le schéma [sc], utilisé pour retenir les
 * champs à enregistrer.
 */
data class EditableFieldFilter(private val sc: ServerFormSchema) : (String) -> Boolean {
    /**
     * Returns true only when schema sc marks field f as editable.
     */
    override fun invoke(f: String): Boolean = sc.isEditable(f)
}
