/*
 * Holds one page of ArchiveRow items, empty when absent, with optional paging meta and a can map
 * of the shape CanRule.resolve accepts.
 */
package com.renmefen.mobile.ui.components

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ArchivePage(
    val items: List<ArchiveRow> = emptyList(),
    val meta: ArchiveMeta? = null,
    val can: Map<String, Boolean>? = null,
)
