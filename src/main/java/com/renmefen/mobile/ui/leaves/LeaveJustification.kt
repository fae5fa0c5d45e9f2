package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.util.Locale

/**
 * Logique pure du justificatif d'absence : niveau requis, limites de taille
 * et de nombre de fichiers, libellés.
 */
object LeaveJustification {
    /**
     * This is the schema key for the limits. Upload parts are named attachments[] instead.
     */
    const val FIELD = "attachment"
    const val CAPABILITY = "hr.leaves.attachments"

    /**
     * Used only when neither schema nor rules set a limit.
     */
    private const val DEFAULT_MAX_FILES = 3

    /** Niveau retenu pour le type : obligatoire / facultatif / aucun. */
    fun level(typeId: Long?, types: List<LeaveTypeRef>, schema: ServerFormSchema?): String {
        if (typeId == null) return "none"
        val ref = types.firstOrNull { it.id == typeId }
        // A justification on the type list wins over the schema option, even an unrecognised
        // value. show() then treats that value like none.
        ref?.justification?.let { return it }
        // Schema option values are strings, so type 5 matches option "5".
        val selected = schema?.field("leave_type_id")?.options
            ?.firstOrNull { it.value == typeId.toString() }
        // A null type or one found nowhere gives none, which hides the field.
        return selected?.extra?.get("justification") ?: "none"
    }

    /** Affiche le champ dès qu'une pièce peut être fournie ("Facultatif" couvert). */
    fun show(level: String): Boolean = level == "optional" || level == "required"

    fun required(level: String): Boolean = level == "required"

    /** Taille max en Ko (schéma, puis règles, puis défaut). */
    fun maxKb(schema: ServerFormSchema?, rules: LeaveRules?): Int =
        schema?.field(FIELD)?.maxKb ?: rules?.attachmentMaxKb ?: 10240

    /** Nombre maximal de fichiers (schéma, puis règles, puis défaut). */
    fun maxFiles(schema: ServerFormSchema?, rules: LeaveRules?): Int =
        schema?.field(FIELD)?.maxFiles ?: rules?.attachmentMaxFiles ?: DEFAULT_MAX_FILES

    /** Types acceptés (schéma, puis règles) ; null si non précisé. */
    fun tokens(schema: ServerFormSchema?, rules: LeaveRules?): List<String>? =
        schema?.field(FIELD)?.mimetypes ?: rules?.attachmentMimetypes

    /** Erreur de saisie : justificatif requis manquant, ou trop de fichiers. */
    fun issue(level: String, files: Int, maxFiles: Int): String? = when {
        required(level) && files == 0 -> "Un justificatif est obligatoire pour ce type d'absence."
        // For example, 3 gives "3 justificatifs au plus." and 1 gives "1 justificatif au plus."
        files > maxFiles -> "$maxFiles justificatif${if (maxFiles > 1) "s" else ""} au plus."
        else -> null
    }

    /** Parties multipart `attachments[]` pour l'envoi des fichiers. */
    fun parts(files: List<PickedFile>): List<UploadFile> =
        files.map { UploadFile("attachments[]", it.name, it.bytes, it.mime) }

    /** Chemin de téléchargement d'une pièce jointe (null si l'identifiant est absent ou invalide). */
    fun downloadPath(leaveId: Long, attId: Long?): String? =
        if (attId != null && attId > 0) "/api/v1/mobile/hr/leaves/$leaveId/attachments/$attId" else null

    /** Ajout possible : autorisation `can.attach` et plafond de fichiers non atteint. */
    fun canAttach(l: LeaveItem, page: LeavesPage?): Boolean =
        (l.can?.get("attach") ?: false) &&
            (l.attachments?.size ?: 0) < maxFiles(null, page?.rules)

    /** Motif typé de l'alerte « Justificatif manquant » (type requis, rien reçu, demande pending). */
    fun missingNote(l: LeaveItem): String? =
        if (l.justification == "required" && l.attachments.isNullOrEmpty() && l.status == "pending")
            "Justificatif manquant : ajoutez-le pour que la demande soit traitée." else null

    /** Taille lisible du justificatif (mobile). */
    fun sizeLabel(bytes: Long?): String? = when {
        // A missing or non-positive size shows no label.
        bytes == null || bytes <= 0 -> null
        // Uses a French decimal comma: 1572864 bytes gives "1,5 Mo".
        bytes >= 1024 * 1024 -> String.format(java.util.Locale.FRANCE, "%.1f Mo", bytes / (1024.0 * 1024.0))
        // Integer division truncates: 1536 bytes gives "1 Ko".
        bytes >= 1024 -> "${bytes / 1024} Ko"
        else -> "$bytes o"
    }

    /**
     * A null or blank name falls back to the generic title.
     */
    fun attachmentTitle(a: LeaveAttachment): String = a.name?.takeIf { it.isNotBlank() } ?: "Justificatif"
}
