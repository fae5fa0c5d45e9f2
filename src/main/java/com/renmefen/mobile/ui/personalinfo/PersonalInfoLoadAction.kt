package com.renmefen.mobile.ui.personalinfo

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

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
