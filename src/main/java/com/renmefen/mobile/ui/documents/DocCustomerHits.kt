package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** Wrapper holding customer search matches under `items`. */
@JsonClass(generateAdapter = false)
data class DocCustomerHits(val items: List<DocCustomerHit>? = null)
