package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** [DTO] Request body for recording a document payment. */
@JsonClass(generateAdapter = false)
data class DocPaymentBody(
    val date: String,
    val amount: Double,
    val method: String,
    val reference: String? = null,
    val notes: String? = null,
)
