/*
 * One page of campaign items with its paging metadata, read from JSON.
 */
package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.PageMetaDto
import com.squareup.moshi.JsonClass

/**
 * Both fields are nullable and default to null when absent.
 */
@JsonClass(generateAdapter = false)
data class CampaignsPage(
    val items: List<CampaignItem>? = null,
    val meta: PageMetaDto? = null,
)
