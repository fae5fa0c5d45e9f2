package com.renmefen.mobile.ui.expenses

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.PickedFile

/** Empreinte de la saisie rapide : justificatifs, commentaire, affaire et client. */
internal fun expenseQuickSheetPrint(
    snapshot: List<PickedFile>, commentDelegate: MutableState<String>,
    affaireDelegate: MutableState<Pair<Long, String>?>,
    customerDelegate: MutableState<Pair<Long, String>?>,
): String = ExpenseQuick.fingerprint(
    snapshot, commentDelegate.value,
    affaireDelegate.value?.first, customerDelegate.value?.first,
)
