package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.ListMetaDto
import com.squareup.moshi.JsonClass

/** Liste d'entrées de temps — `{ items, meta, summary }`. */
@JsonClass(generateAdapter = false)
data class ProjectTimeList(
    val items: List<ProjectTimeEntry>? = null,
    val meta: ListMetaDto? = null,
    val summary: ProjectTimeSummary? = null,
)
