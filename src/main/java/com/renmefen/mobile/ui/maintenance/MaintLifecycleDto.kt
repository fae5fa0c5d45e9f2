/*
 * Wraps optional lifecycle stats; a missing stats object leaves stats null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintLifecycleDto(val stats: MaintLifecycleStatsDto? = null)
