/*
 * Reloads the VAT tab by parsing the typed report override and passing it, with the tab's state
 * holders, to vatTabLoad.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/**
 * Blank or non-numeric override text, such as "12,5", parses to null instead of throwing.
 */
internal suspend fun vatTabReload(
    repo: AccountingRepository, store: AuthStore, reportOverride: MutableState<String>,
    acomptesInput: MutableState<String>, data: MutableState<AcctVat?>, error: MutableState<String?>,
    loaded: MutableState<Boolean>,
) { val d = reportOverride.value.toDoubleOrNull(); vatTabLoad(repo, store, acomptesInput, data, reportOverride, error, loaded, d) }
