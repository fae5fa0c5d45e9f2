package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore

/** Message d'erreur d'une écriture projet : refus de droit dédié, sinon le texte générique du store. */
internal fun projWriteError(store: AuthStore, e: Throwable): String =
    if (e is ApiException && e.status == 403) "Votre compte ne permet pas cette action."
    else store.errorText(e)
