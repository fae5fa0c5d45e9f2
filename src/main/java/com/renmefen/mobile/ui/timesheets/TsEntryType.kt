package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

/** Type d'heures (code + libellé). */
@JsonClass(generateAdapter = false)
data class TsEntryType(val code: String, val label: String)
