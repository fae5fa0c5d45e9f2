package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** One document-meta change; `old`/`new` are untyped wire values and may be null. */
@JsonClass(generateAdapter = false)
data class GedCompareDocChange(
    val label: String? = null,
    val old: Any? = null,
    val new: Any? = null,
)
