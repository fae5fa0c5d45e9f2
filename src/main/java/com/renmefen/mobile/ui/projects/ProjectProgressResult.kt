package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

/** `{progress: Int?}` — avancement d'un projet. */
@JsonClass(generateAdapter = false)
data class ProjectProgressResult(val progress: Int? = null)
