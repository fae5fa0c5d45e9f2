package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema

// Aides des champs de la feuille de ligne (ExpenseLineSheet), partagées par ses fragments.

/** Libellé d'un champ de ligne, marqué s'il est requis pour la catégorie choisie. */
internal fun fieldLabel(schema: ServerFormSchema?, category: State<ExpenseCategory?>, key: String, fallback: String): String =
    ExpenseLineForm.labelWithMark(schema, key, fallback, category.value)

/** Éditabilité d'un champ de ligne selon le schéma servi. */
internal fun isFieldEnabled(schema: ServerFormSchema?, key: String): Boolean = ExpenseLineForm.editable(schema, key)

/** Erreur serveur du champ, sinon anomalie locale une fois la catégorie choisie. */
@Composable
internal fun ExpenseLineSheetErr(
    watched: Map<String, Any?>, issues: Map<String, String>, fieldErrs: State<FormFieldErrors?>,
    category: State<ExpenseCategory?>, key: String,
) = FieldErrorText(fieldErrs.value?.message(key, watched) ?: issues[key]?.takeIf { category.value != null })
