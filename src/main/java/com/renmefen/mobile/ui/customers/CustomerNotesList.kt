package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

// Notes-only list; `can` carries the permission flags for the notes.
@JsonClass(generateAdapter = false)
data class CustomerNotesList(
    val items: List<CustomerNote>? = null,
    val can: Map<String, Boolean>? = null,
)
