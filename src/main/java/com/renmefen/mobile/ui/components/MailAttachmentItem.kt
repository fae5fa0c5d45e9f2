package com.renmefen.mobile.ui.components

/**
 * Item de la section « Pièces jointes » du mail : [field] = champ d'envoi, [key] = identifiant de
 * l'item, [label] = libellé affiché.
 */
sealed class MailAttachmentItem {
    abstract val field: String
    abstract val key: String
    abstract val label: String

    /** Document existant rapporté par `ref` dans le champ [field]. */
    data class Ref(override val field: String, val ref: String, val title: String) : MailAttachmentItem() {
        /**
         * The key is prefixed with the field, so the same ref sent in two fields gives two
         * distinct items.
         */
        override val key get() = "$field:$ref"
        override val label get() = title
    }

    /** Média GED (rapporté par uuid média). */
    data class Ged(val uuid: String, val name: String) : MailAttachmentItem() {
        override val field get() = "att_media"
        override val key get() = "m:$uuid"
        override val label get() = name
    }

    /** Fichier local à envoyer (contenu + type MIME). */
    class Local(val name: String, val bytes: ByteArray, val mime: String) : MailAttachmentItem() {
        override val field = "att_files"
        /**
         * Computed once per instance; the timestamp keeps two files with the same name apart. Not
         * a data class, so equality is by instance.
         */
        override val key = "f:${System.nanoTime()}:$name"
        override val label get() = name
    }

    /** Pièce jointe du mail d'origine, **ré-attachée** au transfert. [name] = nom affiché. */
    data class Forwarded(val uuid: String, val name: String) : MailAttachmentItem() {
        override val field = "forward_attachments"
        override val key = "fw:$uuid"
        override val label get() = name
    }
}
