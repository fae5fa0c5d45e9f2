package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

/** Un projet, avec les tâches qui lui appartiennent. */
@JsonClass(generateAdapter = false)
data class TsProject(val id: Long, val code: String?, val name: String?, val tasks: List<TsTask>?) {
    /**
     * Unlike the category, there is no fallback: both null gives an empty string.
     */
    val display: String get() = listOfNotNull(code, name).joinToString(" · ")
}
