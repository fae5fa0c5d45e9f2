package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

// Small helpers that read and write the Compose state delegates used by the maintenance plan form sheet.

internal fun readSite(site: MutableState<String>): String = site.value

private fun writeSite(site: MutableState<String>, v: String) {
    site.value = v
}

internal fun readChosen(chosen: MutableState<MaintSiteHitDto?>): MaintSiteHitDto? = chosen.value

private fun writeChosen(chosen: MutableState<MaintSiteHitDto?>, v: MaintSiteHitDto?) {
    chosen.value = v
}

internal fun readPlanName(planName: MutableState<String>): String = planName.value

private fun writePlanName(planName: MutableState<String>, v: String) {
    planName.value = v
}

private fun readHits(hits: MutableState<List<MaintSiteHitDto>>): List<MaintSiteHitDto> = hits.value

private fun writeHits(hits: MutableState<List<MaintSiteHitDto>>, v: List<MaintSiteHitDto>) {
    hits.value = v
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * Setting value makes every composable that read this state recompose.
 */
private fun writeBusy(busy: MutableState<Boolean>, v: Boolean) {
    busy.value = v
}

private fun readError(error: MutableState<String>): String = error.value

private fun writeError(error: MutableState<String>, v: String) {
    error.value = v
}

// The sheet can only be dismissed while no request is running.
private fun dismissIfNotBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Busy is checked at call time, so a dismiss asked for during a request is dropped rather than
    // queued; the caller must dismiss again once busy is false.
    if (!readBusy(busy)) onDismiss()
}
