package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** Result of a supplier invoice scan */
@JsonClass(generateAdapter = false)
data class BuyingScanResult(
    val success:  Boolean,
    val disabled: Boolean?           = null,
    val error:    String?            = null,
    val data:     BuyingScanData?    = null,
)
