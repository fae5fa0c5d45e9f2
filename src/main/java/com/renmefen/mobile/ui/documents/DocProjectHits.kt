package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** [DTO] Project search response. */
@JsonClass(generateAdapter = false)
data class DocProjectHits(val items: List<DocProjectHit>? = null)
