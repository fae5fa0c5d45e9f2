package com.renmefen.mobile.ui.shell

/** Maps a notification type (plus its optional deep link) to the in-app target
 *  URL to open on tap; unknown types resolve to null. */
object NotificationTargets {

    /** A published announcement always resolves to the announcements module,
     *  preferring the payload's deep link when it points inside that module. */
    fun forType(type: String?, deepLink: String?): String? = when (type) {
        // HR personal-info correction decision → personal info screen.
        "hr.personal_info.rejected", "hr.personal_info.approved" -> "krm://personal-info"
        // HR expense claim decision → the employee's expenses.
        "hr.expense.rejected", "hr.expense.approved" -> "krm://expenses"
        // Announcement → the payload's announcements link if present, else the module.
        "hr.announcement.published" -> deepLink?.trim()
            ?.takeIf { it.startsWith("krm://announcements") } ?: "krm://announcements"
        // A claim awaiting decision → the approver review queue.
        "hr.expense.to_approve" -> "krm://expenses/review"
        else -> null
    }
}
