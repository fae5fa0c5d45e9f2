package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action de la fiche AO sous la clé donnée : indicateur [busyAction], erreur affichée, et une
 * route absente du serveur ajoute la clé à [missing] (l'action est alors masquée).
 */
internal class Act(
    private val api: AppelOffreRepository,
    private val scope: CoroutineScope,
    private val busyAction: MutableState<String?>,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val missing: MutableState<Set<String>>,
) {
    operator fun invoke(key: String, action: suspend (AppelOffreRepository) -> Unit) {
        if (busyAction.value != null) return
        scope.launch {
            busyAction.value = key; error.value = null; banner.value = null
            try {
                action(api)
            } catch (e: ApiException) {
                if (e.isRouteMissing) missing.value = missing.value + key else error.value = store.errorText(e)
            } catch (e: Exception) {
                error.value = store.errorText(e)
            }
            busyAction.value = null
        }
    }
}

/** Appel d'obligation : une route absente masque la section (clé « obligations »). */
internal suspend fun obligationCall(missing: MutableState<Set<String>>, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiException) {
        if (e.isRouteMissing) missing.value = missing.value + "obligations" else throw e
    }
}

/** Cocher/décocher une obligation, avec note et preuve éventuelles. */
internal fun obligationSaveAction(
    repo: AppelOffreRepository?,
    uuid: String,
    missing: MutableState<Set<String>>,
): suspend (Long, Boolean, String?, UploadFile?) -> Unit = { id, done, note, proof ->
    obligationCall(missing) { repo?.toggleObligation(uuid, id, done, note, proof) }
}
