/*
 * Wraps a decoded list of project materials under the items key.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectMaterials(val items: List<ProjectMaterial>? = null)
