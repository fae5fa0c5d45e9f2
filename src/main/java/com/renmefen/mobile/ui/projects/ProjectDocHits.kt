/*
 * Wraps the hit list. A missing items key decodes as null, not as an empty list.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectDocHits(val items: List<ProjectDocHit>? = null)
