package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** Mentions réglementaires du document, sous forme de blocs. */
@JsonClass(generateAdapter = false)
data class DocMentions(
    val blocks: List<DocMentionBlock>? = null,
)
