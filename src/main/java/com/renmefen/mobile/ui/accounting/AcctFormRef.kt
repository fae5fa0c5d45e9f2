package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.JsonClass

/** Référence compacte. */
@JsonClass(generateAdapter = false)
data class AcctFormRef(
    val id: Long,
    val code: String? = null,
    val name: String? = null,
    val type: String? = null,
) {
    /** Libellé d'affichage : "code — name" (ou la part renseignée). */
    val display: String get() =
        listOfNotNull(code, name).joinToString(" — ").ifBlank { "#$id" }
}
