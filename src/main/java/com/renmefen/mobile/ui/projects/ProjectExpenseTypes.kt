/*
 * Wraps the list of expense types, which is null when items is absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectExpenseTypes(val items: List<ProjectExpenseType>? = null)
