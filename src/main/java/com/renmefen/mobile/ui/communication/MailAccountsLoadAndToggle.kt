/*
 * Loads mail accounts from a repository into Compose state holders and changes one boolean flag of
 * an account in a coroutine, reloading the list afterwards. Both functions clear the shared error
 * state first and, on a caught exception, store the text from errorText there instead.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writers for the mail account screen's state holders.
private val MutableState<List<MailAccount>>.accounts: List<MailAccount> get() = value
private fun MutableState<List<MailAccount>>.setAccounts(v: List<MailAccount>) { value = v }
private val MutableState<Boolean>.isLoading: Boolean get() = value
private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }
private val MutableState<String?>.error: String? get() = value
private fun MutableState<String?>.setError(v: String?) { value = v }
private val MutableState<Long?>.busy: Long? get() = value
private fun MutableState<Long?>.setBusy(v: Long?) { value = v }

internal suspend fun loadAccounts(
    repo: CommunicationRepository?, store: AuthStore,
    error: MutableState<String?>, accounts: MutableState<List<MailAccount>>, loading: MutableState<Boolean>,
) {
    // Without a repository nothing changes, not even the loading flag.
    repo ?: return
    error.setError(null)
    try {
        val r = repo.accounts()
        // A null item list is shown as an empty list.
        accounts.setAccounts(r.items ?: emptyList())
    } catch (e: Exception) {
        error.setError(store.errorText(e))
    }
    // Runs after both success and failure.
    loading.setLoading(false)
}

// Switches one flag of an account, then reloads the list; the account stays marked busy meanwhile.
internal fun toggle(
    repo: CommunicationRepository?, scope: CoroutineScope, store: AuthStore,
    busy: MutableState<Long?>, error: MutableState<String?>,
    accounts: MutableState<List<MailAccount>>, loading: MutableState<Boolean>,
    a: MailAccount, field: String, value: Boolean,
) {
    val r = repo ?: return
    scope.launch {
        busy.setBusy(a.id); error.setError(null)
        try {
            r.toggleAccount(a.id, field, value)
            // A failed reload sets error inside loadAccounts and does not reach the catch below.
            loadAccounts(repo, store, error, accounts, loading)
        } catch (e: Exception) { error.setError(store.errorText(e)) }
        // Cleared after both success and a caught failure, so the account is not left busy.
        busy.setBusy(null)
    }
}
