package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** [DTO] PIM search response. */
@JsonClass(generateAdapter = false)
data class DocPimHits(val items: List<DocPimHit>?)
