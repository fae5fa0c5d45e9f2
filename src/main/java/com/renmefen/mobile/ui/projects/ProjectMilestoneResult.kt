/*
 * Wraps a single decoded milestone under the milestone key, possibly null.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectMilestoneResult(val milestone: ProjectMilestone? = null)
