package com.renmefen.mobile.ui.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

// ════════════════════════════════════════════════════════════════════════════
// Bus d'interrogation du mail — ouvre Jules en mode mail.
//
//   `JulesMailBus.ask(mail, prompt)`   → publie une demande mail, observée via
//                                        [requests].
//   `JulesMailBus.release(uuid)`       → publie l'uuid d'un mail à rouvrir,
//                                        observé via [released].
// ════════════════════════════════════════════════════════════════════════════
object JulesMailBus {
    /**
     * Only the latest request is held, so a second ask before take replaces the first.
     */
    private val _requests = MutableStateFlow<JulesMailRequest?>(null)
    val requests: StateFlow<JulesMailRequest?> = _requests.asStateFlow()

    /**
     * A StateFlow skips equal values, so releasing the same uuid again before releaseHandled emits
     * nothing new.
     */
    private val _released = MutableStateFlow<String?>(null)
    val released: StateFlow<String?> = _released.asStateFlow()

    /** Demande l'ouverture de Jules sur [mail], avec un [prompt] éventuel. */
    fun ask(mail: JulesMailFocus, prompt: String?) {
        // A request equal to the pending one is not emitted again.
        _requests.value = JulesMailRequest(mail = mail, prompt = prompt)
    }

    /** Consomme une demande mail en attente (one-shot). */
    fun take(): JulesMailRequest? = _requests.getAndUpdate { null }

    /** Publie l'uuid du mail à rouvrir. */
    fun release(uuid: String) { _released.value = uuid }

    /** Acquitte un [release] pour CE uuid — compare-and-clear atomique (ne piétine pas
     *  un [release] qui arriverait entre-temps). */
    fun releaseHandled(uuid: String) {
        _released.compareAndSet(uuid, null)
    }
}
