/*
 * Names the project-sheet capability keys and maps each one to a broader projects.* permission.
 * Callers use the constants as lookup keys into fallback.
 */
package com.renmefen.mobile.ui.projects

// Capacités de la fiche projet ; fallback = permission de repli pour chaque capacité.
object ProjCan {
    /**
     * These values are the lookup keys; renaming one changes which fallback entry matches.
     */
    const val UPDATE = "update"
    const val PATCH = "patch"
    const val PROGRESS = "progress"
    const val ARCHIVE = "archive"
    const val TASKS_CREATE = "tasks_create"
    const val TASKS_UPDATE = "tasks_update"
    const val TASKS_STATUS = "tasks_status"
    const val TASKS_DELETE = "tasks_delete"
    const val TASKS_COMMENT = "tasks_comment"
    const val MILESTONES_CREATE = "milestones_create"
    const val MILESTONES_UPDATE = "milestones_update"
    const val MILESTONES_COMPLETE = "milestones_complete"
    const val LOTS_PROGRESS = "lots_progress"
    const val TIME_CREATE = "time_create"
    const val TIME_APPROVE = "time_approve"
    const val EXPENSES_CREATE = "expenses_create"
    const val MEMBERS_MANAGE = "members_manage"
    const val INVOICE = "invoice"
    const val MATERIALS_CREATE = "materials_create"
    const val MATERIALS_VALIDATE = "materials_validate"

    /**
     * Every constant above has exactly one entry, so a lookup with any of them is non-null, while
     * an unknown key gives null. Creations map to projects.create, task and milestone edits to
     * projects.update, TASKS_DELETE to projects.delete, and state changes (status, progress,
     * approval, invoicing) to projects.manage; PATCH goes to manage even though UPDATE goes to
     * update.
     */
    val fallback = mapOf(
        UPDATE to "projects.update",
        PATCH to "projects.manage",
        PROGRESS to "projects.manage",
        ARCHIVE to "projects.manage",
        TASKS_CREATE to "projects.create",
        TASKS_UPDATE to "projects.update",
        TASKS_STATUS to "projects.manage",
        TASKS_DELETE to "projects.delete",
        TASKS_COMMENT to "projects.manage",
        MILESTONES_CREATE to "projects.create",
        MILESTONES_UPDATE to "projects.update",
        MILESTONES_COMPLETE to "projects.manage",
        LOTS_PROGRESS to "projects.manage",
        TIME_CREATE to "projects.create",
        TIME_APPROVE to "projects.manage",
        EXPENSES_CREATE to "projects.create",
        MEMBERS_MANAGE to "projects.manage",
        INVOICE to "projects.manage",
        MATERIALS_CREATE to "projects.create",
        MATERIALS_VALIDATE to "projects.manage",
    )
}
