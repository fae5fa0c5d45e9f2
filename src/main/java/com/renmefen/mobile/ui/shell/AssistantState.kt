package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.collections.emptyList

/** État UI de l'assistant au niveau shell. */
class AssistantState {
    var open by mutableStateOf(false)

    /** Onglet courant ("search" par défaut). */
    var tab by mutableStateOf("search")

    // Recherche globale
    var query by mutableStateOf("")
    var results by mutableStateOf<List<SearchResult>>(emptyList())
    var searchError by mutableStateOf<String?>(null)
    var searching by mutableStateOf(false)

    // Déclenchement vocal de Jules : écouter dès l'ouverture.
    var listenOnOpen by mutableStateOf(false)
    var blockLoaded = false

    // Conversation Jules
    val jules = JulesConversation()

    /** Conversation vocale active. */
    var talkActive by mutableStateOf(false)

    /** Dernier compteur effacé déjà consommé par l'interface. */
    var erasedSeen = JulesMemoryEvents.conversationsErased
}
