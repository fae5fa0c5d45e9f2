package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Section de l'ancien format « À faire » (`sections`) : titre, ton, aide, compte et éléments. */
@JsonClass(generateAdapter = false)
data class TodoSection(
    val id: String,
    val title: String? = null,
    val tone: String? = null,
    val hint: String? = null,
    val count: Int? = null,
    val items: List<TodoItem>? = null,
)
