package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Section de l'ancien format « À faire » (`sections`) : ses éléments. */
@JsonClass(generateAdapter = false)
data class TodoSection(
    val items: List<TodoItem>? = null,
)
