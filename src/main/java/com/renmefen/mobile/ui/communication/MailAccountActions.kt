package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

/** Interrupteur « Actif » d'un compte : bascule `is_active` puis recharge la liste. */
internal fun MailAccountToggle(
    account: MailAccount, repository: CommunicationRepository, scope: CoroutineScope, store: AuthStore,
    busy: MutableState<Long?>, error: MutableState<String?>, items: MutableState<List<MailAccount>>, loading: MutableState<Boolean>,
): (Boolean) -> Unit = { v -> toggle(repository, scope, store, busy, error, items, loading, account, "is_active", v) }

/** Bouton « Définir par défaut » : passe `is_default` à vrai puis recharge la liste. */
internal fun MailAccountButtonClick(
    account: MailAccount, repository: CommunicationRepository, scope: CoroutineScope, store: AuthStore,
    busy: MutableState<Long?>, error: MutableState<String?>, items: MutableState<List<MailAccount>>, loading: MutableState<Boolean>,
): () -> Unit = { toggle(repository, scope, store, busy, error, items, loading, account, "is_default", true) }
