package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore

/** Message d'erreur d'une écriture client : refus de droit dédié, sinon le texte générique du store. */
internal fun customerWriteError(store: AuthStore, e: Throwable): String =
    if (e is ApiException && e.status == 403) "Votre compte n'a pas le droit de modifier ce client."
    else store.errorText(e)
