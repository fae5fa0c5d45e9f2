package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Résultat d'une approbation groupée. */
@JsonClass(generateAdapter = false)
data class ABulkApprove(
    val approved: Int? = null,
    val skipped: Int? = null,
)
