package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.ConfigSettings

/**
 * Modale refus congé : motif obligatoire selon les réglages RH
 * (leaveRejectReasonRequired). Réglages présents sans valeur : obligatoire ;
 * réglages absents : capacité déclarée.
 */
object LeaveRejectForm {
    const val MAX = 500
    const val CAPABILITY = "hr.leaves.reject_reason"

    /** n'accepte pas la saisie au-delà de MAX */
    fun clip(old: String, new: String): String =
        if (new.length > MAX && new.length > old.length) {
            // With MAX 500: old 498 and new 510 gives the first 500 characters, while old 500 and
            // new 505 keeps old. Edits that shorten the text always pass.
            if (old.length >= MAX) old else new.take(MAX)
        } else new

    /**
     * An explicit setting wins. If settings exist without the value, the reason is required. The
     * capability only counts when settings are null.
     */
    fun required(capability: Boolean, settings: ConfigSettings?): Boolean {
        val fromSettings = settings?.hr?.leaveRejectReasonRequired
        if (fromSettings != null) return fromSettings
        if (settings != null) return true
        return capability
    }

    fun label(required: Boolean): String =
        if (required) "Motif du refus (obligatoire)" else "Motif (facultatif)"

    fun canConfirm(required: Boolean, reason: String): Boolean =
        !required || reason.isNotBlank()

    /**
     * Returns null for anything other than an ApiException with a reason field error.
     */
    fun serverError(e: Throwable): String? =
        (e as? ApiException)?.fieldErrors?.get("reason")
}
