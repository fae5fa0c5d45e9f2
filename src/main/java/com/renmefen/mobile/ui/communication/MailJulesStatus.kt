package com.renmefen.mobile.ui.communication

/**
 * Jules mail-decision status, mapped from the status code (`handled` | `needs_review` | other)
 * plus the human `jules_status_label` and the optional summary into a display view.
 * The label falls back to the summary; the summary is dropped when it equals the shown text.
 */
object MailJulesStatus {
    data class View(val status: String, val text: String, val tone: String, val summary: String?)

    fun view(status: String?, label: String?, summary: String?): View? {
        /**
         * A blank or missing status hides the view even when a label exists.
         */
        val s = status?.trim()?.ifEmpty { null } ?: return null
        val sum = summary?.trim()?.ifEmpty { null }
        val text = label?.trim()?.ifEmpty { null } ?: sum ?: return null
        /**
         * With no label and summary "Paid", text becomes "Paid" and summary becomes null.
         */
        return View(s, text, tone(s), sum?.takeIf { it != text })
    }

    fun tone(status: String): String = when (status) {
        "handled" -> "done"
        "needs_review" -> "review"
        else -> "draft" // any other status
    }
}
