package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiException

/** Validation côté client des saisies d'actions À faire : clés obligatoires, champs à
 *  afficher, messages et erreurs serveur par champ. */
object TodoInputRules {

    /** Clés obligatoires : `input_required` non vides, plus `reason` pour le refus d'une
     *  dépense qui propose ce champ. */
    fun requiredKeys(item: TodoItem, action: TodoAction): Set<String> {
        val keys = mutableSetOf<String>()
        keys += (action.inputRequired ?: emptyList()).filter { it.isNotBlank() }
        // "reason" becomes required only for an expense reject whose own inputs offer that field.
        if (item.kind == "expense" && action.key == "reject" &&
            action.inputs.containsKey("reason")) keys += "reason"
        return keys
    }

    /** Champs à afficher : ceux de l'action, complétés par les clés obligatoires absentes. */
    fun fields(item: TodoItem, action: TodoAction): Map<String, String> {
        // The copy keeps the server's field order, and missing required keys are added after it.
        // action.inputs is left unchanged.
        val fields = LinkedHashMap(action.inputs)
        for (key in requiredKeys(item, action)) {
            if (!fields.containsKey(key)) fields[key] = if (key == "reason") "Motif" else key
        }
        return fields
    }

    /**
     * A blank value counts as missing. Keys that are not required are ignored.
     */
    fun missing(item: TodoItem, action: TodoAction, values: Map<String, String>): List<String> =
        requiredKeys(item, action).filter { values[it].isNullOrBlank() }

    fun canSend(item: TodoItem, action: TodoAction, values: Map<String, String>): Boolean =
        missing(item, action, values).isEmpty()

    fun label(label: String, required: Boolean): String = if (required) "$label *" else label

    /** Erreurs serveur par champ, limitées aux clés données. */
    fun serverErrors(e: Throwable?, keys: Collection<String>): Map<String, String> =
        (e as? ApiException)?.fieldErrors
            ?.filterKeys { it in keys }
            ?: emptyMap()

    fun emptyMessage(key: String): String =
        if (key == "reason") "Indiquez le motif du refus." else "Ce champ est obligatoire."
}
