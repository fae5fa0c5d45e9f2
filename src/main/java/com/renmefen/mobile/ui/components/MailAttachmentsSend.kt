package com.renmefen.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import java.lang.reflect.Type

/** État des pièces jointes d'un mail, recréé quand le client change. */
@Composable
fun rememberMailAttachments(customerUuid: String?): MailAttachmentsState =
    remember(customerUuid) { MailAttachmentsState(customerUuid) }

/**
 * Envoie un mail et ses pièces jointes en POST sur [path] : les références (documents, médias,
 * pièces transférées) partent en listes par champ ; s'il y a des fichiers locaux, l'envoi est
 * multipart (`champ[]` par valeur). Renvoie la donnée et le `message` de l'enveloppe.
 */
suspend fun <T> sendWithMailAttachments(
    session: SessionStore.Session,
    type: Type,
    path: String,
    fields: Map<String, Any?>,
    attachments: List<MailAttachmentItem>,
): Pair<T, String?> {
    val refs = attachments.filterNot { it is MailAttachmentItem.Local }.groupBy({ it.field }, { it.refValue() })
    val files = attachments.filterIsInstance<MailAttachmentItem.Local>()
    if (files.isEmpty()) return ApiClient.callWithMessage(session, type, "POST", path, fields + refs)
    val parts = (fields + refs).flatMap { (k, v) ->
        when (v) {
            null -> emptyList()
            is List<*> -> v.map { "$k[]" to it.toString() }
            is Boolean -> listOf(k to if (v) "1" else "0")
            else -> listOf(k to v.toString())
        }
    }
    return ApiClient.callMultipart(session, type, path, parts, files.map { UploadFile("${it.field}[]", it.name, it.bytes, it.mime) })
}

private fun MailAttachmentItem.refValue(): String = when (this) {
    is MailAttachmentItem.Ref -> ref
    is MailAttachmentItem.Ged -> uuid
    is MailAttachmentItem.Forwarded -> uuid
    is MailAttachmentItem.Local -> name
}
