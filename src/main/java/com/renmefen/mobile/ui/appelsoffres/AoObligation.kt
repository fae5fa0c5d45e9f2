/*
 * Obligation decoded from JSON with a required id, deriving an overdue flag from its done state
 * and due date.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoObligation(
    val id: Long,
    val label: String? = null,
    @Json(name = "is_done") val isDone: Boolean? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    val note: String? = null,
) {
    /** Due date passée et obligation non faite. */
    val isOverdue: Boolean
        get() {
            // Only an explicit true counts as done, so a null isDone still goes on to the date
            // check.
            if (isDone == true) return false
            val d = joursAvant(dueDate)
            // A null result from joursAvant gives false; a result of -3 gives true, while 0 gives
            // false.
            return d != null && d < 0
        }
}
