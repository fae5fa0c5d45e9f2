package com.renmefen.mobile.ui.messaging

/** Titre affiché d'une conversation : titre, nom, puis les participants. */
internal fun conversationTitle(c: MsgConversation): String =
    c.title?.takeIf { it.isNotBlank() } ?: c.name?.takeIf { it.isNotBlank() }
        ?: c.participants.orEmpty().mapNotNull { it.name }.joinToString(", ").ifBlank { "Conversation" }

/** Aperçu du dernier message, précédé de son expéditeur. */
internal fun conversationSubtitle(c: MsgConversation): String {
    val m = c.lastMessage ?: return "Aucun message"
    val preview = m.preview.orEmpty().ifBlank { if (m.type == "file") "Pièce jointe" else "" }
    return listOfNotNull(m.senderName, preview.ifBlank { null }).joinToString(" : ")
}

/** Initiales de l'avatar de la conversation. */
internal fun conversationAvatarLabel(c: MsgConversation): String = conversationTitle(c).initials()
