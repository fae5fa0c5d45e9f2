package com.renmefen.mobile.ui.personalinfo

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import kotlinx.coroutines.withContext

/**
 * Forwards every argument unchanged to load, so the cancel button can trigger the same reload.
 */
suspend fun runPersonalInfoLoad(
    repository: PersonalInfoRepository?,
    store: AuthStore,
    error: MutableState<String?>,
    page: MutableState<PersonalInfoPage?>,
    noEmployee: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    load(repository, store, error, page, noEmployee, loading)
}

/**
 * Charge la page « Mes informations » sans cache. NO_EMPLOYEE affiche la carte vide au lieu d'une
 * erreur ; une page déjà chargée reste en place en cas d'échec.
 */
internal suspend fun load(
    repository: PersonalInfoRepository?,
    store: AuthStore,
    error: MutableState<String?>,
    page: MutableState<PersonalInfoPage?>,
    noEmployee: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    val r = repository ?: return
    error.value = null
    try {
        page.value = withContext(ApiCacheBypass) { r.page() }
        noEmployee.value = false
    } catch (e: ApiException) {
        if (e.code == "NO_EMPLOYEE") noEmployee.value = true else error.value = store.errorText(e)
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}
