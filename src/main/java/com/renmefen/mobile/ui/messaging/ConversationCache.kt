package com.renmefen.mobile.ui.messaging

/**
 * Cache mémoire des conversations, partagée entre les écrans et indexée
 * par uuid.
 */
object ConversationCache {
    private val map = mutableMapOf<String, MsgConversation>()

    fun put(c: MsgConversation) {
        // A later conversation with the same uuid replaces the earlier one, so putAll keeps the
        // last duplicate.
        map[c.uuid] = c
    }

    fun get(uuid: String): MsgConversation? = map[uuid]

    /** Peuple la cache avec une liste de conversations. */
    fun putAll(list: List<MsgConversation>) { list.forEach { put(it) } }

    fun clear() {
        map.clear()
    }
}
